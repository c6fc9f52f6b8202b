package bps.module.admin.model;

import java.util.List;

/**
 * The changes of one save of an entity; each item's name is a message key under keyPrefix.
 */
public class ChangeLogRecord {

    /**
     * Prefixed to each item's name in the log: prefix sap.pages.server. and item name give
     * sap.pages.server.name.
     */
    private String keyPrefix;
    private String entityName;
    /**
     * Must not be null, since save iterates it; an empty list logs a line with no changes.
     */
    private List<ChangeLogItem> items;

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<ChangeLogItem> getItems() {
        return items;
    }

    public void setItems(List<ChangeLogItem> items) {
        this.items = items;
    }
}
