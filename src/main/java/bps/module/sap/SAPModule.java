/*
 * Registers the SAP part of the application with the core module system. It reports a fixed id and
 * version and declares two rights. It builds the menu entries a given user sees, which depend only
 * on the server-management right. The table-viewing right adds no menu entry here, and the start
 * and close hooks do nothing.
 */
package bps.module.sap;

import bps.core.module.Dependency;
import bps.core.module.Module;
import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAPModule implements Module {

    Logger logger = LoggerFactory.getLogger(SAPModule.class);
    public static final String id = "sap";

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        return "001.001";
    }

    @Override
    public List<Dependency> getDependencies() {
        // No dependencies are declared, and callers get null rather than an empty list.
        return null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public List<Right> getRights() {
        List<Right> rights = new ArrayList<>();
        rights.add(new Right("SAP_MANAGE_SERVERS"));
        rights.add(new Right("SAP_VIEW_TABLES"));
        return rights;
    }

    @Override
    public List<MenuItem> getMenu(User user) {
        List<MenuItem> result = new ArrayList<>();

        if (user.hasRight("SAP_MANAGE_SERVERS")) {
            result.add(new MenuItem("connections", "sap.menu.connections", null, null));
            // Refers back to the "connections" item added just above by its id; its URL is the
            // list page served by the server controller.
            result.add(new MenuItem("sap.servers", "sap.menu.servers", "sap/server/list", new String[]{"sap/server/"}, "connections", "glyphicon glyphicon-list-alt"));
        }

        return result;
    }
}
