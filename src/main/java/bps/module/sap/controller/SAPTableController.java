/*
 * Shows a form that reads rows from a table on a chosen stored SAP server, and only holders of
 * SAP_VIEW_TABLES may use it. Before any handler here runs, every stored server is loaded as an
 * id/label pair for the form's server choice. A plain request to /sap/table_view renders the form.
 * A request with the "view" parameter builds an SAPTable from the entered table name and
 * comma-separated fields, lets SAPService fill it, and exposes it as "table". Lookup and read
 * failures are reported as global form errors on the same page.
 */
package bps.module.sap.controller;

import bps.core.repository.CommonRepository;
import bps.core.util.IdLabel;
import bps.module.sap.model.SAPServer;
import bps.module.sap.model.SAPTable;
import bps.module.sap.service.SAPService;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@PreAuthorize("hasRole('SAP_VIEW_TABLES')")
public class SAPTableController {

    @Autowired
    SAPService sapService;

    @Autowired
    CommonRepository commonRepository;

    /**
     * Runs before each handler of this controller, so every request queries all servers; ids are
     * turned into strings for the label pairs.
     */
    @ModelAttribute("servers")
    public List<IdLabel> servers() {
        List<IdLabel> result = new ArrayList<>();
        for(SAPServer s: commonRepository.all(SAPServer.class)) {
            result.add(new IdLabel(s.getId().toString(), s.getName()));
        }
        return result;
    }

    @RequestMapping(value = "/sap/table_view")
    public String showForm(@ModelAttribute("form") SAPTableForm form) {
        return "/sap/table_view";
    }

    /**
     * Form-backing bean filled from request parameters through its setters; tableFields is a
     * comma-separated list that SAPTable splits into columns.
     */
    private static class SAPTableForm {
        Long serverId;
        Long totalRows;
        String tableName;
        String tableFields;
        String conditions;

        public Long getTotalRows() {
            return totalRows;
        }

        public void setTotalRows(Long totalRows) {
            this.totalRows = totalRows;
        }

        public Long getServerId() {
            return serverId;
        }

        public void setServerId(Long serverId) {
            this.serverId = serverId;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getTableFields() {
            return tableFields;
        }

        public void setTableFields(String tableFields) {
            this.tableFields = tableFields;
        }

        public String getConditions() {
            return conditions;
        }

        public void setConditions(String conditions) {
            this.conditions = conditions;
        }
    }

    @RequestMapping(params = {"view"}, value = "/sap/table_view")
    public String view(@Valid @ModelAttribute("form") SAPTableForm form, BindingResult errors, Model model) {
        if (!errors.hasErrors()) {
            // An id that matches no stored server becomes a global form error rather than an
            // exception.
            SAPServer server = commonRepository.get(SAPServer.class, form.getServerId());
            if (server == null) {
                errors.reject("sap.pages.view_table.error.invalid_server");
            } else {
                // The split on "," does not trim, so "MANDT,NAME" gives columns "MANDT" and
                // "NAME", while "MANDT, NAME" gives "MANDT" and " NAME".
                SAPTable t = new SAPTable(form.getTableName(), form.getTableFields());
                try {
                    // An empty row limit is passed on as 0; what 0 means is up to readTable.
                    sapService.readTable(server, t, form.getConditions(), form.getTotalRows() == null? 0 : form.getTotalRows().intValue());
                } catch (Throwable e) {
                    // A read failure becomes a global error, yet the table is still added to the
                    // model below with whatever rows it holds.
                    errors.reject("sap.pages.view_table.error.fetch_error", e.getMessage());
                }
                model.addAttribute("table", t);
            }
        }
        return "/sap/table_view";
    }

}
