package bps.core.module;

import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.List;

/**
 * A module of the program, found by the ModuleHost through META-INF/services/bps.core.module.Module.
 */
public interface Module {

    String getId();

    String getVersion();

    List<Dependency> getDependencies();

    void onStart();

    void onClose();

    List<Right> getRights();

    /**
     * Should give new items on each call: ModuleHost sets their active flag and never clears it.
     */
    List<MenuItem> getMenu(User user);
}
