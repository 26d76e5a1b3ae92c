/*
 * Holds the SQL text for four tables (coordinator log entries, per-domain startup properties, a
 * leader row and remote participants) and static helpers that create those tables, seed default
 * properties and check the local configuration against them. The owning recovery domain name is
 * read from configuration once, when the class is initialised, and is built into most statements
 * as a literal, so callers bind only the remaining '?' parameters. initDatabase creates the tables
 * and a placeholder leader row. populateLogCloudProperties inserts three default properties for
 * the domain. assertJtaPropertiesAreCompatibleWithLogCloud reads those properties back and rejects
 * a local max timeout that differs from the stored one.
 */
package com.atomikos.logcloud;

import com.atomikos.icatch.SysException;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

/**
 * SQL statements for the LogCloud tables and helpers to initialise the database.
 */
public class SQL {
    
    private static final Logger LOGGER = LoggerFactory.createLogger(SQL.class);

    /**
     * Evaluated once at class initialisation and concatenated into the static final strings below,
     * so a tm unique name changed after this class has loaded does not reach any statement.
     */
    private final static String OWNING_RECOVERY_DOMAIN_NAME = Configuration.getConfigProperties().getTmUniqueName();

    /***************** Inner classes **************************************************/
    public static class Coordinator {
        
        /*** CREATE **************************************************/
        public static final String CREATE = "CREATE TABLE COORDINATOR (OWNING_RECOVERY_DOMAIN_NAME VARCHAR(45) NOT NULL"
                                   + ", ID VARCHAR(36) NOT NULL"
                                   + ",  STATE VARCHAR(36) NOT NULL"
                                   + ",  EXPIRES BIGINT NOT NULL"
                                   + ",  SUPERIOR_ID VARCHAR(64)"
                                   + ", RECOVERY_DOMAIN_NAME VARCHAR(45) NOT NULL)";

        /*** SELECTALL *******************************************************************/
        //USE UNION AND NOT STATE = COMMITTING TO REMOVE DUPLICATE EXPIRED TRANSACTION IDS
        public static final String SELECT_ALL = "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME "
                                       + "from COORDINATOR "
                                       + "WHERE STATE='COMMITTING' AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "' "
                                       + "UNION "
                                       + "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME "
                                       + "from COORDINATOR C "
                                       + "WHERE STATE='IN_DOUBT' AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "' "
                                       + "AND NOT EXISTS (" 
                                       + "\t\tSELECT ID FROM COORDINATOR "
                                       + "WHERE STATE='COMMITTING' AND ID = C.ID AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "')";
        
        /*** SELECTALLINDOUBTS ***********************************************************/
        public static final String SELECT_ALL_INDOUBTS = "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME "
                                                + "from COORDINATOR C "
                                                + "WHERE STATE = 'IN_DOUBT' AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "' "
                                                + "AND NOT EXISTS (" 
                                                + "\t\tSELECT ID FROM COORDINATOR "
                                                + "WHERE STATE='COMMITTING' AND ID = C.ID AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "')";

        /*** SELECT_COMMITTING_CANDIDATES *****************************************************************/
        //USE UNION AND NOT STATE = COMMITTING TO REMOVE DUPLICATE EXPIRED TRANSACTION IDS
        public static final String SELECT_COMMITTING_CANDIDATES = "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME from COORDINATOR "
                                                         + "WHERE STATE = 'COMMITTING' AND EXPIRES<? AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "'"
                                                         + "UNION "
                                                         + "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME "
                                                         + "from COORDINATOR C "
                                                         + "WHERE STATE = 'IN_DOUBT' AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "' "
                                                         + "AND NOT EXISTS ( SELECT ID FROM COORDINATOR "
                                                         + "WHERE STATE='COMMITTING' AND ID = C.ID  AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "')";
        
        /*** INSERT **************************************************************/
        public static final String INSERT = "INSERT INTO COORDINATOR (OWNING_RECOVERY_DOMAIN_NAME, ID,  STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME) values ('" + OWNING_RECOVERY_DOMAIN_NAME + "', ?, ?, ?, ?, ?)";

        /*** DELETE ***************************************************************/
        public static final String DELETE = "DELETE FROM COORDINATOR where ID = ? AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "'";

        /*** SELECTBYID ***********************************************************/
        public static final String SELECT_BY_ID = "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME from COORDINATOR C WHERE ID = ? AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "' "
                                         + "AND STATE = 'IN_DOUBT' AND NOT EXISTS (SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME from COORDINATOR WHERE ID = C.ID AND STATE = 'COMMITTING' AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "') "
                                         + "UNION SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME from COORDINATOR WHERE ID = ? AND STATE = 'COMMITTING' AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "'";
         
    }

    /**
     * Key-value startup properties kept per recovery domain; SELECT_ALL and UPDATE filter on the
     * owning domain name, and each INSERT writes to it.
     */
    public static class LogCloudStartupConfig {
        /**
         * The composite key (domain, property name) makes a second INSERT of the same property for
         * the same domain fail. populateLogCloudProperties depends on that to leave stored values
         * untouched.
         */
        public static final String CREATE = "CREATE TABLE LOG_CLOUD_STARTUP_CONFIG (OWNING_RECOVERY_DOMAIN_NAME VARCHAR(45),"
                                   + "PROPERTY_NAME VARCHAR(2000) NOT NULL, "
                                   + "PROPERTY_VALUE VARCHAR(2000) NOT NULL, "
                                   + "CONSTRAINT LOG_CLOUD_STARTUP_CONFIG_PK PRIMARY KEY (OWNING_RECOVERY_DOMAIN_NAME, PROPERTY_NAME))";

        /*** INSERT **************************************************************/
        public static final String INSERT = "INSERT INTO LOG_CLOUD_STARTUP_CONFIG (OWNING_RECOVERY_DOMAIN_NAME, PROPERTY_NAME, PROPERTY_VALUE) values ('" + OWNING_RECOVERY_DOMAIN_NAME + "', ?, ?)";

        /*** UPDATE **************************************************************/
        public static final String UPDATE = "UPDATE LOG_CLOUD_STARTUP_CONFIG set PROPERTY_VALUE = ? where PROPERTY_NAME=? AND OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "'";

        /**
         * Returns only this domain's rows. An empty result is what the compatibility check treats
         * as the domain not being set up.
         */
        public static final String SELECT_ALL = "SELECT PROPERTY_NAME, PROPERTY_VALUE FROM LOG_CLOUD_STARTUP_CONFIG WHERE OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "'";

        /**
         * Unlike the other statements, the domain name is a bound parameter here, so any domain
         * can be looked up, not only the one built into this class.
         */
        public static final String CONTAINS_RECOVERY_DOMAIN = "SELECT * FROM LOG_CLOUD_STARTUP_CONFIG WHERE OWNING_RECOVERY_DOMAIN_NAME=?";
    }

    /**
     * One row per domain names the JVM that holds leadership and when that hold expires; changes
     * go through a compare-and-set on EXPIRY.
     */
    public static class Leader {
        /*** CREATE **************************************************************/
        public static final String CREATE = "CREATE TABLE LEADER (OWNING_RECOVERY_DOMAIN_NAME VARCHAR(45), "
                                   + "ACTIVE_JVM_ID VARCHAR(2000) NOT NULL, "
                                   + "EXPIRY BIGINT NOT NULL, "
                                   + "CONSTRAINT ACTIVE_JVM_ID_PK PRIMARY KEY (OWNING_RECOVERY_DOMAIN_NAME, ACTIVE_JVM_ID))";

        /**
         * The placeholder holder 'NONE' with expiry 0 means the first UPDATE must pass 0 as its
         * expected expiry.
         */
        public static final String INIT = "INSERT INTO LEADER (OWNING_RECOVERY_DOMAIN_NAME, ACTIVE_JVM_ID, EXPIRY) values ('" + OWNING_RECOVERY_DOMAIN_NAME + "', 'NONE', 0)";

        /**
         * Binds the new JVM id, the new expiry, then the expiry the caller last read. If two JVMs
         * both read 0 and send UPDATE with expected 0, the first sets EXPIRY to its new value. The
         * second's WHERE EXPIRY=0 then matches no row, and its executeUpdate returns 0.
         */
        public static final String UPDATE = "UPDATE LEADER set ACTIVE_JVM_ID = ?, EXPIRY=? WHERE EXPIRY=? AND OWNING_RECOVERY_DOMAIN_NAME ='" + OWNING_RECOVERY_DOMAIN_NAME + "'";
        
        /**
         * Reads the current holder and expiry; initDatabase uses it only to test whether this
         * domain already has a row.
         */
        public static final String SELECT = "SELECT ACTIVE_JVM_ID, EXPIRY FROM LEADER WHERE OWNING_RECOVERY_DOMAIN_NAME='" + OWNING_RECOVERY_DOMAIN_NAME + "'";
    }

    /**
     * One row per pair of coordinator ID and remote participant URI. The table has no key, so
     * duplicate pairs can exist, and DELETE removes every row matching both values for this
     * domain.
     */
    public static class RemoteParticipant {
        
        /*** CREATE **************************************************/
        public static final String CREATE = "CREATE TABLE REMOTE_PARTICIPANT (OWNING_RECOVERY_DOMAIN_NAME VARCHAR(45), COORDINATOR_ID VARCHAR(36) NOT NULL"
                                   + ", REMOTE_PARTICIPANT_URI VARCHAR(64) NOT NULL)";
        
        /*** SELECT_ALL REMOTE_PARTICIPANT **************************************************/
        public static final String SELECT_ALL = "SELECT COORDINATOR_ID, REMOTE_PARTICIPANT_URI "
                                       + "FROM REMOTE_PARTICIPANT WHERE OWNING_RECOVERY_DOMAIN_NAME='"+ OWNING_RECOVERY_DOMAIN_NAME + "'";
        
        /*** INSERT REMOTE_PARTICIPANT **************************************************/
        public static final String INSERT = "INSERT INTO REMOTE_PARTICIPANT (OWNING_RECOVERY_DOMAIN_NAME, COORDINATOR_ID, REMOTE_PARTICIPANT_URI) "
                                   + "VALUES ('"+OWNING_RECOVERY_DOMAIN_NAME+"', ?, ?)";
        
        /*** DELETE REMOTE_PARTICIPANT **************************************************/
        public static final String DELETE = "DELETE FROM REMOTE_PARTICIPANT WHERE COORDINATOR_ID = ? AND REMOTE_PARTICIPANT_URI = ? AND OWNING_RECOVERY_DOMAIN_NAME = '"+OWNING_RECOVERY_DOMAIN_NAME+"'";
    }

    /***************** Methods to init db **************************************************/
    public static void initDatabase(DataSource ds)
    {
        // All tables are created on one connection under one catch, so the first failure (for
        // example LEADER already existing) skips every later CREATE. The INIT insert runs apart,
        // after the tables, so a domain that finds them made by another domain still gets its row.
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(Leader.CREATE)) {
                stmt.executeUpdate();
            }

            try (PreparedStatement stmt = conn.prepareStatement(Coordinator.CREATE)) {
                stmt.executeUpdate();
            }

            try (PreparedStatement stmt = conn.prepareStatement(LogCloudStartupConfig.CREATE)) {
                stmt.executeUpdate();
            }

            try (PreparedStatement stmt = conn.prepareStatement(RemoteParticipant.CREATE)) {
                stmt.executeUpdate();
            }

            // DDL is committed explicitly only when the pool hands out connections with
            // auto-commit off. Under auto-commit each statement is already committed, and JDBC's
            // commit would throw.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } 
        catch ( Exception e ) {
            // Failure is expected on every start after the first, so it is logged only at trace
            // level and the method goes on to the leader row.
            LOGGER.logTrace("Error while trying to initialize the database - assuming already inited?", e);
        }

        // Seeded only while this domain has no leader row: a row a JVM has claimed keeps its key.
        try (Connection conn = ds.getConnection(); PreparedStatement select = conn.prepareStatement(Leader.SELECT); ResultSet rs = select.executeQuery()) {
            // No row means this domain has never been seeded. An existing row, even one still
            // holding 'NONE', is left as it is.
            if (!rs.next()) {
                try (PreparedStatement stmt = conn.prepareStatement(Leader.INIT)) {
                    stmt.executeUpdate();
                }
                // Same auto-commit rule as for the table creation above: commit only when the
                // driver will not do it per statement.
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
        }
        catch ( Exception e ) {
            // If, for example, the LEADER table could not be created, the SELECT fails and lands
            // here; no Exception escapes initDatabase.
            LOGGER.logTrace("Error while trying to initialize the database - assuming already inited?", e);
        }
    }

    /**
     * Each property gets its own connection and its own catch, so a duplicate-key failure for one
     * property does not stop the next. Only INSERT is used, so a value already stored for this
     * domain is never overwritten; its insert fails and is logged at trace level.
     */
    public static void populateLogCloudProperties(DataSource ds) {
        try (Connection conn = ds.getConnection()) {
            // With auto-commit on, each insert commits on its own and no commit call is needed
            // before the connection closes.
            conn.setAutoCommit(true);
            try (PreparedStatement stmt = conn.prepareStatement(LogCloudStartupConfig.INSERT)) {
                stmt.setString(1, "com.atomikos.icatch.recovery_delay");
                // Stored as text because PROPERTY_VALUE is VARCHAR; readers parse it as needed.
                stmt.setString(2, "10000");
                stmt.executeUpdate();
            }
        }
        catch ( Exception e ) {
            LOGGER.logTrace("Error while trying to initialize the database - assuming already inited?", e);
        }

        try (Connection conn = ds.getConnection()) {
            conn.setAutoCommit(true);
            try (PreparedStatement stmt = conn.prepareStatement(LogCloudStartupConfig.INSERT)) {
                stmt.setString(1, "com.atomikos.icatch.max_timeout");
                // This is the value the compatibility check later compares with the local max
                // timeout. A JVM configured with any other value is rejected at that check.
                stmt.setString(2, "300000");
                stmt.executeUpdate();
            }
        }
        catch ( Exception e ) {
            LOGGER.logTrace("Error while trying to initialize the database - assuming already inited?", e);
        }

        try (Connection conn = ds.getConnection()) {
            conn.setAutoCommit(true);
            try (PreparedStatement stmt = conn.prepareStatement(LogCloudStartupConfig.INSERT)) {
                stmt.setString(1, "com.atomikos.icatch.tm_unique_name");
                // The row is keyed by the current owning domain name, which may differ from the
                // value "logcloud" stored here.
                stmt.setString(2, "logcloud");
                stmt.executeUpdate();
                // Reached only when the insert succeeded, that is, the first time this domain's
                // row is written. On later runs the insert fails first, so the warning is not
                // repeated.
                LOGGER.logWarning("com.atomikos.icatch.tm_unique_name is set to default - make sure to change it to a unique value !!!");
            }
        }
        catch ( Exception e ) {
            LOGGER.logTrace("Error while trying to initialize the database - assuming already inited?", e);
        }
    }

    /******* Method to assert LogCloud properties are assigned ************************************/
    public static boolean assertJtaPropertiesAreCompatibleWithLogCloud(DataSource ds)
    {
        // Doubles as the return value: it records whether any row for this domain was read.
        boolean logCloudConfigurationFound = false;

        // The ResultSet is not listed in the resources, but JDBC closes it when its statement
        // closes.
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement(LogCloudStartupConfig.SELECT_ALL)) {
            ResultSet rs = ps.executeQuery();

            // Any other exception in this block is caught at the end and logged as a warning. The
            // method then returns whether at least one row had already been read.
            while (rs.next()) {
                // Set on the first row whatever its property name, so any stored property counts
                // as configuration found.
                logCloudConfigurationFound = true;
                String property = rs.getString("PROPERTY_NAME");
                String value = rs.getString("PROPERTY_VALUE");

                // Only max_timeout is checked; other properties are read and ignored.
                if ("com.atomikos.icatch.max_timeout".equals(property)) {
                    // A non-numeric stored value such as "abc" throws NumberFormatException here.
                    // The generic handler catches it, and the method still returns true because
                    // the flag is already set.
                    long logcloudMaxTimeout = Long.valueOf(value);

                    // Example: stored 300000, locally configured 60000; the values differ, so the
                    // SysException below is thrown.
                    if (Configuration.getConfigProperties().getMaxTimeout() != logcloudMaxTimeout) {
                        String msg = "The value for com.atomikos.icatch.max_timeout must match the "
                                   + "value set in the LogCloud, i.e.: " + logcloudMaxTimeout
                                   + " - please change it and restart...";
                        throw new SysException(msg);
                    }
                }
            }

            // An empty result is logged as fatal but does not throw; the method returns false and
            // leaves the decision to the caller.
            if (!logCloudConfigurationFound) {
                LOGGER.logFatal("The value you have set for com.atomikos.icatch.tm_unique_name does not exist in the LogCloud database: " + OWNING_RECOVERY_DOMAIN_NAME);
            }
        }
        catch (SysException e) {
            // Caught ahead of the Exception handler so the mismatch propagates to the caller
            // instead of being downgraded to a warning.
            throw e;
        }
        catch (Exception e) {
            // Covers failures such as a missing table or an unreachable database. The result then
            // depends only on whether a row was read before the failure.
            LOGGER.logWarning("Unexpected error trying to read logCloud configuration?", e);
        }

        // True once at least one row for this domain was read, even if a later row caused a logged
        // error.
        return logCloudConfigurationFound;
    }
}
