/*
 * Connects to SAP systems through JCo client pools keyed by each server's pool name, runs remote
 * function modules and manages stored server records. Calls that name no server first look up the
 * default one and throw when none is flagged. A call typically borrows a client, gets a function's
 * metadata with getFunction, runs it with execute and returns the client to its pool in a finally
 * block. readTable builds on these to run RFC_READ_TABLE and copy the field layout and raw rows
 * into a SAPTable.
 */
package bps.module.sap.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.module.admin.model.User;
import bps.module.sap.model.SAPServer;
import bps.module.sap.model.SAPTable;
import bps.module.sap.repository.SAPServersRepository;
import bps.module.sap.repository.filter.SAPServerFilter;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SAPService {

    private static Logger logger = LoggerFactory.getLogger(SAPService.class);

    @Autowired
    SAPServersRepository serversRepository;
    @Autowired
    EntityManager entityManager;

    @Autowired
    CommonRepository commonRepository;

    @PreDestroy
    void destroy() {
        releaseServers();
    }

    /**
     * Reuses the pool registered under the server's pool name and creates it on first use. Being
     * synchronized, two threads cannot both find the pool missing and create it at the same time.
     */
    public synchronized JCO.Client getClient(SAPServer scp) throws Throwable {

        JCO.Pool pool = JCO.getClientPoolManager().getPool(scp.getPoolName());

        if (pool == null) {
            pool = connect(scp);
        }
        return pool.getPoolManager().getClient(scp.getPoolName());
    }

    /**
     * Like getClient(SAPServer) but for the default server, and it also pings the borrowed client.
     * If the ping fails, the pool is rebuilt through connect and a fresh client is taken from it.
     */
    public synchronized JCO.Client getClient() throws Throwable {
        SAPServer scp = serversRepository.getDefaultServer();
        if (scp == null) {
            throw new Exception("Default server is not defined");
        }
        JCO.Pool pool = JCO.getClientPoolManager().getPool(scp.getPoolName());

        if (pool == null) {
            pool = connect(scp);
        }
        JCO.Client client = pool.getPoolManager().getClient(scp.getPoolName());
        try {
            client.ping();
        } catch (Exception ex) {
            // try to connect
            pool = connect(scp);
            client = pool.getPoolManager().getClient(scp.getPoolName());
        }
        return client;
    }

    public void releaseClient(JCO.Client client) {
        if (client != null)
            JCO.releaseClient(client);
    }

    public void releaseServers() {
    }

    /**
     * Removes any pool already registered under the name before adding a new one, so changed
     * server settings take effect. The 30000 ms timeout is set on the shared pool manager, so it
     * applies to every pool.
     */
    private JCO.Pool connect(SAPServer scp) throws Throwable {
        try {
            JCO.removeClientPool(scp.getPoolName());
            JCO.addClientPool(scp.getPoolName(), scp.getPoolSize(), scp.getClient(), scp.getUser(), scp.getPassword(), scp.getLanguage(),
                    scp.getHost(), scp.getSysNum());
            JCO.getClientPoolManager().setConnectionTimeout(30000);
            return JCO.getClientPoolManager().getPool(scp.getPoolName());
        } catch (Throwable t) {
            logger.error("Cannot connect to SAP (" + scp + ")", t);
            throw t;
        }

    }

    public void removePool(SAPServer scp) {
        JCO.removeClientPool(scp.getPoolName());
    }

    public JCO.Function getFunction(String func) throws Throwable {
        SAPServer scp = serversRepository.getDefaultServer();
        if (scp == null) {
            throw new Exception("Default server is not defined");
        }
        return this.getFunction(scp, func);
    }

    /**
     * A client is borrowed only to read the function's metadata from the server. It is returned in
     * finally, and errors from releasing it are swallowed so they cannot hide the lookup's result.
     * Returns null if no client was obtained.
     */
    public JCO.Function getFunction(SAPServer scp, String func) throws Throwable {

        JCO.Client client = getClient(scp);
        JCO.Function f = null;
        if (client != null) {
            try {
                // get the function from the repository
                JCO.Repository repository = new JCO.Repository(scp.getPoolName(), client);
                IFunctionTemplate ft = repository.getFunctionTemplate(func);
                f = ft.getFunction();
            } finally {
                try {
                    releaseClient(client);
                } catch (Exception ex) {
                    ;
                }
            }

        }

        return f;
    }

    public void execute(JCO.Function f) throws Throwable {
        SAPServer scp = serversRepository.getDefaultServer();
        if (scp == null) {
            throw new Exception("Default server is not defined");
        }
        execute(scp, f);
    }

    /**
     * Runs the function on a pooled client. The function's parameter lists hold the results
     * afterwards. Execution errors are logged with the module name and rethrown. The client goes
     * back to the pool whether or not the call succeeds.
     */
    public void execute(SAPServer scp, JCO.Function f) throws Throwable {
        JCO.Client client = getClient(scp);

        try {
            client.execute(f);
        } catch (Throwable t) {
            logger.error("ABAP execute error FM " + f.getName(), t);
            throw t;
        } finally {
            try {
                JCO.getClientPoolManager().releaseClient(client);
            } catch (Exception ex) {
                ;
            }
        }
    }

    /**
     * The string forms split on commas, so "A = 'X',B = 'Y'" becomes two OPTIONS rows. A single
     * condition that contains a comma is split too.
     */
    public void readTable(SAPTable table, String whereConditions) throws Throwable {
        this.readTable(table, whereConditions.split(","));
    }

    public void readTable(SAPTable table, String[] whereConditions) throws Throwable {
        this.readTable(table, whereConditions, 0);
    }

    public void readTable(SAPTable table, String whereConditions, int rowCount) throws Throwable {
        this.readTable(table, whereConditions.split(","), rowCount);
    }

    public void readTable(SAPTable table, String[] whereConditions, int rowCount) throws Throwable {
        this.readTable(table, whereConditions, rowCount, true);
    }

    /**
     * Resolves the default server; all overloads without a server end up here.
     */
    public void readTable(SAPTable table, String[] whereConditions, int rowCount, boolean clear) throws Throwable {

        SAPServer scp = serversRepository.getDefaultServer();
        if (scp == null) {
            throw new Exception("Default server is not defined");
        }
        this.readTable(scp, table, whereConditions, rowCount, clear);
    }

    public void readTable(SAPServer scp, SAPTable table, String whereConditions) throws Throwable {
        this.readTable(scp, table, whereConditions.split(","));
    }

    public void readTable(SAPServer scp, SAPTable table, String[] whereConditions) throws Throwable {
        this.readTable(scp, table, whereConditions, 0);
    }

    public void readTable(SAPServer scp, SAPTable table, String whereConditions, int rowCount) throws Throwable {
        this.readTable(scp, table, whereConditions.split(","), rowCount);
    }

    public void readTable(SAPServer scp, SAPTable table, String[] whereConditions, int rowCount) throws Throwable {
        this.readTable(scp, table, whereConditions, rowCount, true);
    }

    /**
     * Sends the table name, row count, where lines and requested field names to RFC_READ_TABLE,
     * then reads back each field's length and offset and the raw data rows.
     */
    public void readTable(SAPServer scp, SAPTable table, String[] whereConditions, int rowCount, boolean clear) throws Throwable {

        JCO.Function f = getFunction(scp, "RFC_READ_TABLE");
        f.getImportParameterList().setValue(table.getTableName(), "QUERY_TABLE");
        f.getImportParameterList().setValue(rowCount, "ROWCOUNT");

        JCO.Table where = f.getTableParameterList().getTable("OPTIONS");
        JCO.Table fields = f.getTableParameterList().getTable("FIELDS");
        JCO.Table data = f.getTableParameterList().getTable("DATA");

        if (whereConditions != null) {
            for (int i = 0; i < whereConditions.length; i++) {
                // Blank entries, such as the one left by a trailing comma, add no OPTIONS row.
                if (!"".equals(whereConditions[i].trim())) {
                    where.appendRow();
                    where.setValue(whereConditions[i], "TEXT");
                }
            }
        }
        // Fields are requested in getFieldNames order, so the FIELDS rows returned line up by
        // index with that array.
        for (int i = 0; i < table.getFieldNames().length; i++) {
            fields.appendRow();
            fields.setValue(table.getFieldNames()[i], "FIELDNAME");
        }
        execute(scp, f);

        // After the call, FIELDS holds LENGTH and OFFSET for each field. They are copied by index,
        // so the length and offset arrays must have at least as many slots as there are rows.
        fields.firstRow();
        for (int i = 0; i < fields.getNumRows(); i++) {
            table.getFieldLenghts()[i] = Integer.parseInt(fields.getString("LENGTH"));
            table.getFieldOffsets()[i] = Integer.parseInt(fields.getString("OFFSET"));
            fields.nextRow();
        }

        // With clear false, new rows are appended to the rows the table already holds, which lets
        // several reads build up one result.
        if (clear) {
            table.clear();
        }
        // Each DATA row is one WA string passed to addDataRow as it stands. Splitting it into
        // fields relies on the lengths and offsets stored above.
        for (int i = 0; i < data.getNumRows(); i++) {
            table.addDataRow(data.getString("WA"));
            data.nextRow();
        }
    }
    /**
     * Runs in one transaction, so resetting every default flag and saving this server are applied
     * together.
     */
    @Transactional
    public void save(SAPServer server, User user) {
        // An existing server saved with an empty password keeps its stored password, so an edit
        // form can leave the field blank.
        if (server.getId() != null
                && (server.getPassword() == null || server.getPassword().isEmpty())) {
            //Set old password
            SAPServer saved = serversRepository.get(server.getId());
            server.setPassword(saved.getPassword());
        }
        // Before a server is saved as default, every server's flag is set to false, so only this
        // one carries it after the save.
        if (server.getDefaultServer() == Boolean.TRUE) {
            // clear previous default
            entityManager.createQuery("update SAPServer set defaultServer=:default").setParameter("default", Boolean.FALSE).executeUpdate();
        }
        commonRepository.save(server, user);
    }

    /**
     * Fills the given Table in place with the total and the current page of servers.
     */
    public void list(SAPServerFilter filter, Table table) {
        serversRepository.list(filter, table);
    }

    public SAPServer get(long id) {
        return serversRepository.get(id);
    }

    public void delete(long id) {
        commonRepository.delete(SAPServer.class, id);
    }
}
