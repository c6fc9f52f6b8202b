/*
 * Replacement for SAP's JCo 2 client library, which no registry serves: only the members that the
 * SAP module calls, written from those calls. Clients log on to, and run function modules on, the
 * stand-in SAP system standin.SAPSystem.
 */
package com.sap.mw.jco;

import standin.SAPSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JCO {

    private static final PoolManager poolManager = new PoolManager();

    public static PoolManager getClientPoolManager() {
        return poolManager;
    }

    /** Registers a pool of at most size clients that log on with the given data. */
    public static void addClientPool(String name, int size, String client, String user, String password, String language,
            String host, String sysNum) {
        poolManager.pools.put(name, new Pool(size, client, user, password, host, sysNum));
    }

    /** Drops the pool; its clients still out are logged off. */
    public static void removeClientPool(String name) {
        Pool pool = poolManager.pools.remove(name);
        if (pool != null) {
            pool.clientsOut.forEach(c -> c.loggedOn = false);
        }
    }

    public static void releaseClient(Client client) {
        poolManager.releaseClient(client);
    }

    public static class PoolManager {

        final Map<String, Pool> pools = new ConcurrentHashMap<>();
        int connectionTimeout;

        public Pool getPool(String name) {
            return pools.get(name);
        }

        /** Logs a client of the named pool on; fails when the pool has all its clients out. */
        public Client getClient(String name) {
            Pool pool = pools.get(name);
            if (pool == null) {
                throw new IllegalStateException("no pool " + name);
            }
            synchronized (pool) {
                if (pool.clientsOut.size() >= pool.size) {
                    throw new IllegalStateException("pool " + name + " has all its " + pool.size + " clients out");
                }
                SAPSystem.logon(pool.host, pool.sysNum, pool.client, pool.user, pool.password);
                Client client = new Client(pool);
                pool.clientsOut.add(client);
                return client;
            }
        }

        public void releaseClient(Client client) {
            client.pool.clientsOut.remove(client);
        }

        public void setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }
    }

    public static class Pool {

        final int size;
        final String client, user, password, host, sysNum;
        final Set<Client> clientsOut = ConcurrentHashMap.newKeySet();

        Pool(int size, String client, String user, String password, String host, String sysNum) {
            this.size = size;
            this.client = client;
            this.user = user;
            this.password = password;
            this.host = host;
            this.sysNum = sysNum;
        }

        public PoolManager getPoolManager() {
            return poolManager;
        }
    }

    public static class Client {

        final Pool pool;
        boolean loggedOn = true;

        Client(Pool pool) {
            this.pool = pool;
        }

        /**
         * Only checks the logged-on flag, whereas real JCo's ping makes a round trip to the
         * system.
         */
        public void ping() {
            if (!loggedOn) {
                throw new IllegalStateException("client is not logged on");
            }
        }

        /** Runs the function on the system; the tables that come back stand at their first row. */
        public void execute(Function function) throws IOException {
            ping();
            SAPSystem.execute(function);
            function.tables.values.values().forEach(t -> ((Table) t).row = 0);
        }
    }

    public static class Repository {

        /**
         * The name and client are ignored and templates come from SAPSystem; real JCo reads
         * function metadata through that client.
         */
        public Repository(String name, Client client) {
        }

        /** The function module's template, or null where the system has no such function. */
        public IFunctionTemplate getFunctionTemplate(String name) {
            return SAPSystem.getFunctionTemplate(name);
        }
    }

    public static class Function {

        final String name;
        final ParameterList imports = new ParameterList();
        final ParameterList tables = new ParameterList();

        public Function(String name, String... tableNames) {
            this.name = name;
            for (String tableName : tableNames) {
                tables.setValue(new Table(), tableName);
            }
        }

        public String getName() {
            return name;
        }

        public ParameterList getImportParameterList() {
            return imports;
        }

        public ParameterList getTableParameterList() {
            return tables;
        }
    }

    public static class ParameterList {

        final Map<String, Object> values = new HashMap<>();

        public void setValue(Object value, String name) {
            values.put(name, value);
        }

        public Object getValue(String name) {
            return values.get(name);
        }

        public Table getTable(String name) {
            return (Table) values.get(name);
        }
    }

    /** Rows of named fields, read and written at the row that the cursor stands on. */
    public static class Table {

        final List<Map<String, Object>> rows = new ArrayList<>();
        int row = -1;

        public void appendRow() {
            rows.add(new HashMap<>());
            row = rows.size() - 1;
        }

        public void setValue(Object value, String field) {
            rows.get(row).put(field, value);
        }

        public String getString(String field) {
            Object value = rows.get(row).get(field);
            return value == null ? "" : value.toString();
        }

        public void firstRow() {
            row = 0;
        }

        public void nextRow() {
            row++;
        }

        public int getNumRows() {
            return rows.size();
        }
    }
}
