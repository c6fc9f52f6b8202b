/*
 * Wraps the injected EntityManager in generic reads, saves and deletes, and the class-level
 * Transactional runs each public method in a transaction. A save reads the stored state first,
 * asks the entity for its ChangeLogRecord against it, writes the entity, then logs one line with
 * the user's name and every changed item.
 */
package bps.core.repository;

import bps.core.model.DBEntity;
import bps.module.admin.model.ChangeLogItem;
import bps.module.admin.model.ChangeLogRecord;
import bps.module.admin.model.User;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaQuery;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Reads, saves and deletes entities of any type; a save writes its changes to the log.
 */
@Repository
@Transactional
public class CommonRepository {

    private static final Logger logger = LoggerFactory.getLogger(CommonRepository.class);

    @Autowired
    EntityManager entityManager;

    public <T> List<T> all(Class<T> type) {
        CriteriaQuery<T> query = entityManager.getCriteriaBuilder().createQuery(type);
        return entityManager.createQuery(query.select(query.from(type))).getResultList();
    }

    public <T> T get(Class<T> type, Long id) {
        return entityManager.find(type, id);
    }

    public void save(DBEntity entity, User user) {
        // The changes must be taken before merge: find returns the managed instance, and merge
        // copies the new state onto that same instance. A null id means a new entity, so there is
        // nothing to compare.
        DBEntity old = entity.getId() == null ? null : entityManager.find(entity.getClass(), entity.getId());
        ChangeLogRecord record = entity.getChanges(old);
        if (entity.getId() == null) {
            entityManager.persist(entity);
        } else {
            entityManager.merge(entity);
        }
        // The id is read after persist because with IDENTITY generation the insert runs at
        // persist. Example line: admin saved SAP Server 7: sap.pages.server.name: Beta -> Beta 2;
        // an item whose old value is null prints only its new value.
        StringBuilder line = new StringBuilder(user.getName() + " saved " + record.getEntityName() + " " + entity.getId() + ":");
        for (ChangeLogItem item : record.getItems()) {
            line.append(' ').append(record.getKeyPrefix()).append(item.getName()).append(": ")
                    .append(item.getOldValue() == null ? "" : item.getOldValue() + " -> ").append(item.getNewValue()).append(';');
        }
        logger.info(line.toString());
    }

    public <T> void delete(Class<T> type, long id) {
        T entity = entityManager.find(type, id);
        if (entity != null) {
            entityManager.remove(entity);
        }
    }
}
