/*
 * Serves the pages for managing stored SAP server records under /sap/server/, and only holders of
 * SAP_MANAGE_SERVERS may use it. The add and view forms post back to their own URL, and the
 * pressed button's parameter ("save" or "cancel") picks the handler. The list page keeps its
 * filter in the HTTP session so a later visit reuses it, and the "reset" parameter clears it. The
 * check action opens and releases a JCo client to test a connection and reports the outcome as a
 * flash attribute on the redirect to the list. All storage and connection work goes through
 * SAPService.
 */
package bps.module.sap.controller;

import bps.core.repository.Table;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.sap.model.SAPServer;
import bps.module.sap.repository.filter.SAPServerFilter;
import bps.module.sap.service.SAPService;

import com.sap.mw.jco.JCO;

import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/sap/server/*")
@PreAuthorize("hasRole('SAP_MANAGE_SERVERS')")
public class SAPServerController {

    @Autowired
    SAPService sapService;

    @RequestMapping(params = {"save"}, value = {"/add", "/view/{id}"}, method = RequestMethod.POST)
    public String save(@Valid @ModelAttribute("server") SAPServer item, BindingResult errors, Model model, RedirectAttributes ra, User user) {
        // On validation errors nothing is saved and the view page is shown again, for /add as
        // well, so the bound item and its messages reach the form.
        if (errors.hasErrors()) {
            return "/sap/server/view";
        }
        sapService.save(item, user);
        return "redirect:/sap/server/list";
    }

    @RequestMapping(params = {"cancel"}, value = {"/add", "/view/{id}"}, method = RequestMethod.POST)
    public String cancel(RedirectAttributes ra) {
        return "redirect:/sap/server/list";
    }

    @RequestMapping(value = "/add", method = RequestMethod.GET)
    public String add(Model model) {
        model.addAttribute("server", new SAPServer());
        return "/sap/server/add";
    }

    @RequestMapping(params = {"reset"}, value = {"/list"}, method = RequestMethod.GET)
    public String reset(HttpSession session, RedirectAttributes ra) {
        session.removeAttribute(SAPServerFilter.id);
        return "redirect:/sap/server/list";
    }

    @RequestMapping(value = "/list")
    public String list(@Valid @ModelAttribute("filter") SAPServerFilter filter, BindingResult errors, HttpSession session, Table table) {
        // Falls back to the filter kept in the session from an earlier request; whichever filter
        // results is stored back, so the next list request starts from it.
        if (filter == null) {
            filter = (SAPServerFilter) session.getAttribute(SAPServerFilter.id);
        }
        session.setAttribute(SAPServerFilter.id, filter);
        // The Table argument is passed along with the filter so the service can supply the list
        // data.
        sapService.list(filter, table);

        return "/sap/server/list";
    }

    @RequestMapping(value = "/view/{id}", method = RequestMethod.GET)
    public String view(@PathVariable long id, Model model) {
        model.addAttribute("server", sapService.get(id));
        return "/sap/server/view";
    }

    @RequestMapping(value = "/check/{id}", method = RequestMethod.GET)
    public String check(@PathVariable long id, RedirectAttributes ra) {
        // An id that matches no server skips the test and redirects without any message.
        SAPServer server = sapService.get(id);
        if (server != null) {
            JCO.Client client = null;
            try {
                // Any Throwable from connecting, not just exceptions, becomes an error flash
                // naming host and user plus the cause's message.
                client = sapService.getClient(server);
            } catch (Throwable t) {
                ra.addFlashAttribute("flasherror", MessageUtils.getMessage("sap.pages.server.error.cannot_connect", new Object[]{"host='" + server.getHost() + "',user='" + server.getUser() + "'", t.getMessage()}));
                return "redirect:/sap/server/list";
            } finally {
                // The finally block also runs after the catch returns, but client is still null
                // then, so the success message appears only when a client was really obtained and
                // handed back.
                if (client != null) {
                    sapService.releaseClient(client);
                    ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("sap.pages.server.message.connect_successfull", new Object[]{server.getHost()}));
                }
            }
        }
        return "redirect:/sap/server/list";
    }

    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST)
    public String delete(@PathVariable long id, RedirectAttributes ra) {
        sapService.delete(id);
        return "redirect:/sap/server/list";
    }

}
