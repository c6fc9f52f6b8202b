/*
 * Declares storage for SAPServer entities: a paged, sorted listing written into a Table, plus
 * lookup of the server flagged as default.
 */
package bps.module.sap.repository;

import bps.core.repository.BPSRepository;
import bps.core.repository.Table;
import bps.module.sap.model.SAPServer;
import bps.module.sap.repository.filter.SAPServerFilter;

import org.springframework.stereotype.Repository;

@Repository("SAPServersRepository")
public interface SAPServersRepository extends BPSRepository<SAPServer> {
    public Table list(SAPServerFilter filter, Table table);

    public SAPServer getDefaultServer();

}
