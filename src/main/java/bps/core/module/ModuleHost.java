/*
 * Loads every Module registered with ServiceLoader when this bean is built, starts each in load
 * order and keeps the started ones, then closes them in that same order on shutdown. As controller
 * advice it adds a menu model attribute to each handled request, built from the started modules'
 * items for the user. Each item is flagged active when the request path begins with one of its
 * prefixes.
 */
package bps.core.module;

import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Starts and closes the modules, and gives every page the menu of the signed-in user.
 */
@ControllerAdvice
public class ModuleHost {

    private static final Logger logger = LoggerFactory.getLogger(ModuleHost.class);
    private final List<Module> modules = new ArrayList<>();

    @PostConstruct
    void start() {
        // A module whose onStart throws is never added, and the exception fails creation of this
        // bean.
        for (Module module : ServiceLoader.load(Module.class, Module.class.getClassLoader())) {
            logger.info("Module {} {} with rights {}", module.getId(), module.getVersion(),
                    module.getRights().stream().map(Right::getName).collect(Collectors.toList()));
            module.onStart();
            modules.add(module);
        }
    }

    @PreDestroy
    void close() {
        modules.forEach(Module::onClose);
    }

    @ModelAttribute("menu")
    public List<MenuItem> menu(User user, HttpServletRequest request) {
        List<MenuItem> menu = new ArrayList<>();
        if (user != null) {
            // Path without context path and leading slash: URI /app/sap/server/list under context
            // /app gives sap/server/list, which a prefix sap/server matches.
            String path = request.getRequestURI().substring(request.getContextPath().length() + 1);
            for (Module module : modules) {
                for (MenuItem item : module.getMenu(user)) {
                    if (item.getPrefixes() != null) {
                        for (String prefix : item.getPrefixes()) {
                            item.setActive(item.isActive() || path.startsWith(prefix));
                        }
                    }
                    menu.add(item);
                }
            }
        }
        return menu;
    }
}
