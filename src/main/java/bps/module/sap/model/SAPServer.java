/*
 * Persistent record of the connection settings for one SAP system, stored in table sap_SAPServer
 * with the user kept in a column named "username". Two derived results come from these settings.
 * getPoolName turns the connection parameters into a pool name, so servers with identical settings
 * get the same name. getChanges lists field values for the change log when a record is created or
 * edited, and it records only that the password was set or changed, never its value. toString,
 * used as the log description, shows only the name.
 */
package bps.module.sap.model;

import bps.core.annotation.loggable.Loggable;
import bps.core.annotation.loggable.LoggableField;
import bps.core.model.DBEntity;
import bps.module.admin.model.ChangeLogItem;
import bps.module.admin.model.ChangeLogRecord;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "sap_SAPServer")
@Loggable(name = "SAPServer", entityPostConstruct = "logPostConstruct", descriptionMethod = "toString")
public class SAPServer extends DBEntity {

    @LoggableField(name = "sap.pages.server.name")
    String name;

    @LoggableField(name = "sap.pages.server.host")
    String host;

    @LoggableField(name = "sap.pages.server.client")
    String client;

    @LoggableField(name = "sap.pages.server.sysNum")
    String sysNum;

    @LoggableField(name = "sap.pages.server.language")
    String language;

    @LoggableField(name = "sap.pages.server.user")
    @Column(name = "username")
    String user;

    @LoggableField(name = "sap.pages.server.password", changeOnly = true)
    String password;

    @LoggableField(name = "sap.pages.server.sid")
    String sid;

    @LoggableField(name = "sap.pages.server.default")
    Boolean defaultServer;

    /**
     * Defaults to 10 for new records unless the constructor or setter changes it; it is not part
     * of the pool name or the change log.
     */
    int poolSize = 10;

    /**
     * A change to any of the seven parameters, the password included, yields a different name;
     * hashing keeps the password out of the name itself.
     */
    public String getPoolName() {
        try {

            // Null fields become the text "null" here, so a missing sid and the literal string
            // "null" give the same name.
            String poolName = host + "_" + sysNum + "_" + client + "_" + language + "_" + user + "_" + password + "_" + sid;
            byte[] hashedBytes = MessageDigest.getInstance("SHA-1")
                    .digest(poolName.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            // Each byte becomes two lowercase hex digits: adding 0x100 forces three digits and
            // substring(1) drops the leading "1", e.g. byte -1 gives 255+256=511, "1ff", "ff", and
            // byte 10 gives 266, "10a", "0a". SHA-1's 20 bytes thus give "BPS_" plus 40 hex
            // characters.
            for (int i = 0; i < hashedBytes.length; i++) {
                sb.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }

            return "BPS_" + sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // This fallback leaves out user, password and sid, so servers differing only in those
            // would share a name; the Java platform is required to provide both SHA-1 and UTF-8.
            return "BPS_" + host + "_" + sysNum + "_" + client + "_" + language;
        }
    }

    public SAPServer() {
    }

    /**
     * Leaves name, sid and defaultServer null.
     */
    public SAPServer(String host, String client, String sysNum, String user, String password, int poolSize, String language) {
        this.host = host;
        this.client = client;
        this.sysNum = sysNum;
        this.user = user;
        this.password = password;
        this.poolSize = poolSize;
        this.language = language;
    }

    public Boolean getDefaultServer() {
        return defaultServer;
    }

    public void setDefaultServer(Boolean defaultServer) {
        this.defaultServer = defaultServer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getSysNum() {
        return sysNum;
    }

    public void setSysNum(String sysNum) {
        this.sysNum = sysNum;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    @Override
    public ChangeLogRecord getChanges(DBEntity oldEntity) {
        ChangeLogRecord clr = new ChangeLogRecord();

        // Item names with this prefix form keys such as "sap.pages.server.host", the same as the
        // LoggableField names.
        clr.setKeyPrefix("sap.pages.server.");
        clr.setEntityName("SAP Server");

        SAPServer old = (SAPServer) oldEntity;

        List<ChangeLogItem> changes = new ArrayList<>();
        clr.setItems(changes);

        // A null old entity means creation: each field's current value is listed, and the password
        // is logged as an empty string so only the fact that it is set is recorded. defaultServer
        // is unboxed here and in the edit branch, so it must be non-null on the new record and,
        // when editing, on the old one too.
        if (oldEntity == null) {
            changes.add(new ChangeLogItem("name", name));
            changes.add(new ChangeLogItem("host", host));
            changes.add(new ChangeLogItem("client", client));
            changes.add(new ChangeLogItem("sysNum", sysNum));
            changes.add(new ChangeLogItem("language", language));
            changes.add(new ChangeLogItem("user", user));
            changes.add(new ChangeLogItem("password", ""));
            changes.add(new ChangeLogItem("sid", sid));
            changes.add(new ChangeLogItem("defaultServer", defaultServer.booleanValue()));
        } else {
            changes.add(new ChangeLogItem("name", old.name, name));
            changes.add(new ChangeLogItem("host", old.host, host));
            changes.add(new ChangeLogItem("client", old.client, client));
            changes.add(new ChangeLogItem("sysNum", old.sysNum, sysNum));
            changes.add(new ChangeLogItem("language", old.language, language));
            changes.add(new ChangeLogItem("user", old.user, user));
            changes.add(new ChangeLogItem("sid", old.sid, sid));
            changes.add(new ChangeLogItem("default", old.defaultServer.booleanValue(), defaultServer.booleanValue()));

            // Null and empty passwords count as equal, so switching between them logs nothing; a
            // real change is logged without either value.
            String oldPassword = (old.password == null) ? "" : old.password;
            String newPassword = (password == null) ? "" : password;

            if (!oldPassword.equals(newPassword)) {
                changes.add(new ChangeLogItem("password", ""));
            }
        }

        return clr;
    }

    @Override
    public String toString() {
        return "SAP Server {" +
                "name='" + name + '\'' +
                '}';
    }

}
