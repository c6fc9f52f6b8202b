/*
 * Filter type for SAPServer listings, keyed by the static id; adds no criteria of its own.
 */
package bps.module.sap.repository.filter;

import bps.core.repository.filter.DBEntityFilter;
import bps.module.sap.model.SAPServer;

public class SAPServerFilter extends DBEntityFilter<SAPServer> {
    public static String id = "sap.server.filter";
    
    

}
