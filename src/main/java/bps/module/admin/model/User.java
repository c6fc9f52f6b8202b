package bps.module.admin.model;

import java.util.Set;

/**
 * The signed-in user with its rights, handed to controllers by bps.core.web.WebConfig.
 */
public class User {

    private final String name;
    private final Set<String> rights;

    public User(String name, Set<String> rights) {
        this.name = name;
        this.rights = rights;
    }

    public String getName() {
        return name;
    }

    /**
     * An exact, case-sensitive match; rights must not be null.
     */
    public boolean hasRight(String right) {
        return rights.contains(right);
    }
}
