package bps.module.admin.model;

/**
 * One changed value: the new value of a new entity, or the old and the new value.
 */
public class ChangeLogItem {

    private final String name;
    private final Object oldValue;
    private final Object newValue;

    /**
     * A null old value, whether from a new entity or from a field that was null, logs only the new
     * value.
     */
    public ChangeLogItem(String name, Object newValue) {
        this(name, null, newValue);
    }

    public ChangeLogItem(String name, Object oldValue, Object newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
