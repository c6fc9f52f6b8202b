/*
 * Implements SAPServer storage with JPA. getDefaultServer runs a JPQL query on the defaultServer
 * flag. list builds two Criteria queries: one counts every SAPServer row into the Table's total,
 * and the other fetches one sorted page into its items.
 */
package bps.module.sap.repository;

import bps.core.repository.Table;
import bps.module.sap.model.SAPServer;
import bps.module.sap.repository.filter.SAPServerFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SAPServersRepositoryImpl implements SAPServersRepository {

    @Autowired
    EntityManager entityManager;

    public SAPServer get(Long id) {
        return entityManager.find(SAPServer.class, id);
    }

    public SAPServer getDefaultServer() {
        
        // Any number of rows may carry the flag, so the list is taken whole and only its first
        // element is used.
        List list = entityManager.createQuery("SELECT s FROM SAPServer s where defaultServer=:default")
                .setParameter("default", Boolean.TRUE).getResultList();
        // If no server is flagged, the result is null rather than an exception, and callers check
        // for it.
        return list.size() > 0 ? (SAPServer) list.get(0) : null;
    }

    public Table list(SAPServerFilter filter, Table table) {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();

        CriteriaQuery<SAPServer> criteriaQuery = criteriaBuilder.createQuery(SAPServer.class);

        Root<SAPServer> root = criteriaQuery.from(SAPServer.class);
        root.alias("s");

        List<Predicate> predicates = new ArrayList();

        if (filter != null && predicates.size() > 0) {
            Predicate prds[] = new Predicate[predicates.size()];
            prds = predicates.toArray(prds);
            criteriaQuery.where(prds);
        }

        // The count uses a separate query and root because a CriteriaQuery has a single result
        // type. It has no where clause, so the total covers all servers.
        CriteriaQuery<Long> criteriaQueryTotal = criteriaBuilder.createQuery(Long.class);
        Root<SAPServer> rootTotal = criteriaQueryTotal.from(SAPServer.class);
        rootTotal.alias("s");
        table.setTotal(entityManager
                .createQuery(criteriaQueryTotal.select(criteriaBuilder.count(rootTotal))).getSingleResult().intValue());
   
        // Only these column names may be sorted on, so an unknown order value from the Table never
        // reaches root.get().
        List<String> orders = new ArrayList<>(Arrays.asList("defaultServer", "name", "host", "client", "sysNum", "user"));
        List<Order> orderList = new ArrayList<Order>();
        if (table.getOrder() != null && orders.contains(table.getOrder())) { // sort by requested column
            orderList
                    .add(table.isAsc() ? criteriaBuilder.asc(root.get(table.getOrder())) : criteriaBuilder.desc(root.get(table.getOrder())));
        } 
        // sort by keys
        orderList.add(table.isAsc() ? criteriaBuilder.asc(root.get("sid")) : criteriaBuilder.desc(root.get("sid")));
        criteriaQuery.orderBy(orderList);
        criteriaQuery.select(root);
        // Pages are 1-based. With page 3 and size 20, the first result is (3 - 1) * 20 = 40 and at
        // most 20 rows are returned.
        table.setItems(entityManager.createQuery(criteriaQuery)
                .setFirstResult((table.getPage().intValue() - 1) * table.getSize()).setMaxResults(table.getSize()).getResultList());
        return table;
    }

}
