package bps.core.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The home page, with the menu of the signed-in user.
 */
@Controller
public class HomeController {

    @GetMapping("/")
    public String home() {
        // The menu comes from ModuleHost's model attribute, not from here.
        return "/index";
    }
}
