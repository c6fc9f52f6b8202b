package bps.module.admin.model;

/**
 * A right that a module offers; a user with authority ROLE_X has right X.
 */
public class Right {

    /**
     * Compared with a user's rights, which carry no ROLE_ prefix.
     */
    private final String name;

    public Right(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
