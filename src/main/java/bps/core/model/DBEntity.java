package bps.core.model;

import bps.module.admin.model.ChangeLogRecord;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * The base of the entities: a generated id, and the changes against an older state for the change log.
 */
@MappedSuperclass
public abstract class DBEntity {

    /**
     * Null until persist, which marks a new entity; IDENTITY inserts at persist, so save can log
     * the id right after.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The changes from oldEntity, which is null for a new entity.
     */
    public abstract ChangeLogRecord getChanges(DBEntity oldEntity);
}
