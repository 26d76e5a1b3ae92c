/*
 * Integration test of the LogCloud plugin against in-memory H2 databases. setUp sets the system
 * properties the plugin reads, creates and fills the tables through SQL, loads the OltpLogFactory
 * through ServiceLoader and creates the log that most tests share. Because the data source,
 * factory and log are static, tests see one another's records and leader state. Tests that change
 * system properties set them back before they finish.
 */
package com.atomikos.logcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atomikos.icatch.SysException;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionPreparingEvent;
import com.atomikos.jdbc.AtomikosNonXADataSourceBean;
import com.atomikos.logcloud.oltp.JdbcOltpLogFactory;
import com.atomikos.logcloud.oltp.RemoteParticipantLogEntryCache;
import com.atomikos.logcloud.recovery.JDBCRecoveryLog;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.LogReadException;
import com.atomikos.recovery.LogWriteException;
import com.atomikos.recovery.OltpLog;
import com.atomikos.recovery.OltpLogFactory;
import com.atomikos.recovery.PendingTransactionRecord;
import com.atomikos.recovery.TxState;
import com.atomikos.remoting.recovery.RemoteParticipantLogEntry;
import com.atomikos.remoting.recovery.RemotingRecoveryLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogCloudTest {

    /**
     * Prefix of the transaction core's system property names.
     */
    static final String P = "com.atomikos.icatch.";
    static AtomikosNonXADataSourceBean ds;
    static OltpLogFactory factory;
    static OltpLog log;

    @BeforeAll
    static void setUp() throws Exception {
        // These must be set before createOltpLog runs, since creation reads them;
        // creationRefusedWithoutDataSourceOrCompatibleConfiguration shows that changing them
        // changes the outcome.
        System.setProperty(P + "tm_unique_name", "logcloud");
        System.setProperty(P + "logcloud_datasource_name", "logcloudDS");
        // A short delay; leaderElectionBetweenJvms waits only 600 ms for the second log to take
        // over.
        System.setProperty(P + "recovery_delay", "250");
        System.setProperty(P + "jvm_id", "jvm-A");
        ds = dataSource("logcloudDS", "test");
        // Creates the tables and then stores the startup properties that createOltpLog later
        // checks the configuration against.
        SQL.initDatabase(ds);
        SQL.populateLogCloudProperties(ds);
        // get throws NoSuchElementException if no OltpLogFactory implementation is on the
        // classpath.
        factory = ServiceLoader.load(OltpLogFactory.class).findFirst().get();
        log = factory.createOltpLog();
    }

    static AtomikosNonXADataSourceBean dataSource(String name, String db) throws Exception {
        AtomikosNonXADataSourceBean bean = new AtomikosNonXADataSourceBean();
        bean.setUniqueResourceName(name);
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so every pooled connection sees the same tables.
        bean.setUrl("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        bean.setMaxPoolSize(3);
        bean.init();
        return bean;
    }

    /**
     * Binds values to the placeholders in order and joins the first column of each row, each row
     * followed by ';'. Rows x and y give "x;y;", and no rows give an empty string.
     */
    static String query(String sql, String... values) throws Exception {
        try (Connection c = ds.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) s.setString(i + 1, values[i]);
            ResultSet rs = s.executeQuery();
            StringBuilder rows = new StringBuilder();
            while (rs.next()) rows.append(rs.getString(1)).append(';');
            return rows.toString();
        }
    }

    /**
     * expiresIn is relative to now, so 100 expires within a tenth of a second and a negative value
     * gives a record that is already expired when written.
     */
    static PendingTransactionRecord record(String id, TxState state, long expiresIn, String domain, String superior) {
        return new PendingTransactionRecord(id, state, System.currentTimeMillis() + expiresIn, domain, superior);
    }

    static Set<String> ids(Collection<PendingTransactionRecord> records) {
        // Turns records into "id STATE" strings so that sets compare regardless of order or object
        // identity.
        return records.stream().map(r -> r.id + " " + r.state).collect(Collectors.toSet());
    }

    @Test
    void setUpKeepsExistingValues() throws Exception {
        try (Connection c = ds.getConnection(); PreparedStatement s = c.prepareStatement(
                "UPDATE LOG_CLOUD_STARTUP_CONFIG SET PROPERTY_VALUE=? WHERE PROPERTY_NAME LIKE ?")) {
            s.setString(1, "7");
            s.setString(2, "%delay");
            s.executeUpdate();
        }
        SQL.initDatabase(ds);
        SQL.populateLogCloudProperties(ds);
        // Three properties in name order, and the 7 written above survives the second run.
        assertEquals("300000;7;logcloud;", query("SELECT PROPERTY_VALUE FROM LOG_CLOUD_STARTUP_CONFIG ORDER BY PROPERTY_NAME"));
        assertEquals("logcloud;", query("SELECT OWNING_RECOVERY_DOMAIN_NAME FROM LEADER"));
        // The data source still passes the compatibility check after the rerun.
        assertTrue(SQL.assertJtaPropertiesAreCompatibleWithLogCloud(ds));
    }

    @Test
    void coreFindsPluginAndCreatesLog() throws Exception {
        assertInstanceOf(JdbcOltpLogFactory.class, factory);
        // Cleared first, so the later check shows that creating a log turns ignoreJtaTransactions
        // back on.
        ds.setIgnoreJtaTransactions(false);
        OltpLog created = factory.createOltpLog();
        assertInstanceOf(JDBCRecoveryLog.class, created);
        assertTrue(ds.getIgnoreJtaTransactions());
        // The created log is also the one held by the resource registered as
        // remotingRecoverableResource.
        assertSame(created, Configuration.getResource("remotingRecoverableResource").getLog());
    }

    @Test
    void creationRefusedWithoutDataSourceOrCompatibleConfiguration() throws Exception {
        // A second database that has the tables but no LogCloud properties.
        AtomikosNonXADataSourceBean empty = dataSource("emptyDS", "empty");
        SQL.initDatabase(empty);
        try {
            System.setProperty(P + "logcloud_datasource_name", "missingDS");
            // No data source is registered under that unique name.
            assertTrue(assertThrows(SysException.class, factory::createOltpLog).getMessage().startsWith("No LogCloud DataSource found"));
            System.setProperty(P + "logcloud_datasource_name", "emptyDS");
            // The tables exist, but without stored properties there is no configuration to match.
            assertTrue(assertThrows(SysException.class, factory::createOltpLog).getMessage().startsWith("No compatible logcloud configuration"));
            System.setProperty(P + "logcloud_datasource_name", "logcloudDS");
            // A max_timeout different from the stored value is refused; the finally block removes
            // it again.
            System.setProperty(P + "max_timeout", "60000");
            assertTrue(assertThrows(SysException.class, factory::createOltpLog).getMessage().contains("max_timeout must match"));
        } finally {
            System.setProperty(P + "logcloud_datasource_name", "logcloudDS");
            System.clearProperty(P + "max_timeout");
        }
        try (Connection c = empty.getConnection()) {
            // Without a LEADER row, constructing the log directly fails; running initDatabase
            // again brings the row back and construction succeeds.
            c.createStatement().executeUpdate("DELETE FROM LEADER");
        }
        assertThrows(SysException.class, () -> new JDBCRecoveryLog(empty));
        SQL.initDatabase(empty);
        new JDBCRecoveryLog(empty);
    }

    @Test
    void failedLookupThrowsInsteadOfWritingNothing() throws Exception {
        AtomikosNonXADataSourceBean broken = dataSource("brokenDS", "broken");
        SQL.initDatabase(broken);
        JDBCRecoveryLog brokenLog = new JDBCRecoveryLog(broken);
        try (Connection c = broken.getConnection()) {
            c.createStatement().executeUpdate("DROP TABLE COORDINATOR");
        }
        assertThrows(LogReadException.class, () -> brokenLog.recordAsCommitting("tx"));
    }

    @Test
    void logRecords() throws Exception {
        // Clears the pending records left in the shared log by other tests.
        log.forgetTransactionRecords(log.getPendingTransactionRecords());
        log.write(record("rA", TxState.COMMITTING, 100, "logcloud", null));
        log.write(record("rA.sub", TxState.IN_DOUBT, 60000, "logcloud", "rA"));
        log.write(record("rB", TxState.IN_DOUBT, 60000, "logcloud", null));
        log.write(record("rC", TxState.COMMITTING, 100, "other", null));
        log.write(record("rD", TxState.COMMITTING, 60000, "logcloud", null));
        // An ABORTING record is accepted without error but never read back by get.
        log.write(record("rX", TxState.ABORTING, 60000, "logcloud", null));
        // A record whose expiry is already past is refused with LogWriteException.
        assertThrows(LogWriteException.class, () -> log.write(record("rY", TxState.COMMITTING, -1, "logcloud", null)));
        assertNull(log.get("rX"));
        assertNull(log.get("rY"));
        assertEquals(TxState.IN_DOUBT, log.get("rB").state);
        log.recordAsCommitting("rB");
        // An unknown id is ignored and creates no record.
        log.recordAsCommitting("none");
        assertEquals(TxState.COMMITTING, log.get("rB").state);
        // SELECT_BY_ID takes the id twice. One row for rB shows the state change updated the row
        // and did not add a second.
        assertEquals("rB;", query(SQL.Coordinator.SELECT_BY_ID, "rB", "rB"));
        assertNull(log.get("none"));
        // Pending records cover every domain, so rC from domain other is listed; rX and rY are
        // not.
        assertEquals(Set.of("rA COMMITTING", "rA.sub IN_DOUBT", "rB COMMITTING", "rC COMMITTING", "rD COMMITTING"),
                ids(log.getPendingTransactionRecords()));
        // Only rA.sub is still IN_DOUBT, because rB moved to COMMITTING above.
        assertEquals(Set.of("rA.sub IN_DOUBT"), ids(log.getIndoubtTransactionRecords()));
        // At now plus one second, rA and rC have both expired, but rC is in domain other and is
        // left out. rA.sub is listed next to its superior rA although its own expiry is a minute
        // away. rD has not expired.
        assertEquals(Set.of("rA COMMITTING", "rA.sub IN_DOUBT"),
                ids(log.getExpiredPendingCommittingTransactionRecordsAt(System.currentTimeMillis() + 1000)));
        log.forget("rD");
        // Removes rD, and rA.sub as the only in-doubt record, leaving rA, rB and rC.
        log.forgetTransactionRecords(log.getIndoubtTransactionRecords());
        assertEquals(Set.of("rA COMMITTING", "rB COMMITTING", "rC COMMITTING"), ids(log.getPendingTransactionRecords()));
        assertTrue(log.containsRecordsForDomain("logcloud"));
        assertFalse(log.containsRecordsForDomain("other"));
    }

    @Test
    void leaderElectionBetweenJvms() throws Exception {
        // The second log belongs to jvm-B; the property is set back straight away so later logs
        // are jvm-A again.
        System.setProperty(P + "jvm_id", "jvm-B");
        OltpLog other = factory.createOltpLog();
        System.setProperty(P + "jvm_id", "jvm-A");
        // jvm-A's log holds leadership, keeps it when asked again, and jvm-B's log stays passive.
        assertTrue(log.isActive());
        assertFalse(other.isActive());
        assertTrue(log.isActive());
        // After closing, neither log is active until the wait below.
        log.closing();
        assertFalse(log.isActive());
        assertFalse(other.isActive());
        Thread.sleep(600);
        // After 600 ms the jvm-B log has taken over, and the LEADER row names it.
        assertTrue(other.isActive());
        assertEquals("jvm-B;", query("SELECT ACTIVE_JVM_ID FROM LEADER"));
    }

    @Test
    void remoteParticipantsFollowEvents() throws Exception {
        // The same log object also serves as the remoting recovery log.
        RemotingRecoveryLog remoting = (RemotingRecoveryLog) log;
        for (String tx : List.of("t5", "t6")) {
            // Each preparing event lists an http participant and an xid participant; the assertion
            // below shows only the http one becomes a remote participant entry.
            EventPublisher.INSTANCE.publish(new TransactionPreparingEvent(tx, List.of("http://remote/" + tx, "xid://" + tx)));
            log.write(record(tx, TxState.IN_DOUBT, 60000, "logcloud", null));
        }
        // Marking t5 committing keeps its entry.
        log.recordAsCommitting("t5");
        assertEquals(Set.of(new RemoteParticipantLogEntry("t5", "http://remote/t5"), new RemoteParticipantLogEntry("t6", "http://remote/t6")),
                remoting.getRemoteParticipantLogEntries());
        // A committed event removes t5's entry. A heuristic HEUR_MIXED event leaves t6's entry in
        // place.
        EventPublisher.INSTANCE.publish(new TransactionCommittedEvent("t5", 1));
        EventPublisher.INSTANCE.publish(new TransactionHeuristicEvent("t6", TxState.HEUR_MIXED));
        assertEquals(Set.of(new RemoteParticipantLogEntry("t6", "http://remote/t6")), remoting.getRemoteParticipantLogEntries());
    }

    @Test
    void participantsPreparedOnManyThreadsAtOnceAreAllCached() {
        // 200000 preparing events are published at once from parallel threads; the count of
        // missing cache entries must be zero, so no concurrent insert is lost.
        IntStream.range(0, 200000).parallel().forEach(i ->
                EventPublisher.INSTANCE.publish(new TransactionPreparingEvent("p" + i, List.of("http://remote/p" + i))));
        assertEquals(0, IntStream.range(0, 200000).filter(i -> RemoteParticipantLogEntryCache.INSTANCE.get("p" + i) == null).count());
    }
}
