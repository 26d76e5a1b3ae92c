/*
 * Runs as a printed walk-through with system properties set before each step. DATASOURCE is
 * switched between a working, a missing and an unconfigured data source to provoke the factory's
 * refusals, then restored. One log instance from step 2 is used for the record operations. A
 * second instance created under another jvm_id shares the same database for the leader election.
 * Both the recovery_delay of 500 ms and the sleeps of 400 and 1100 ms are chosen against expiry
 * times and lease lengths set in the steps.
 */
package examples;

import com.atomikos.icatch.SysException;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionPreparingEvent;
import com.atomikos.jdbc.AtomikosNonXADataSourceBean;
import com.atomikos.logcloud.SQL;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.LogWriteException;
import com.atomikos.recovery.OltpLog;
import com.atomikos.recovery.OltpLogFactory;
import com.atomikos.recovery.PendingTransactionRecord;
import com.atomikos.recovery.TxState;
import com.atomikos.remoting.recovery.RemotingRecoveryLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 002: sets up a LogCloud database in H2, lets ServiceLoader find the log factory as the core
 * does, writes and reads log records, elects a recovery leader between two simulated JVMs and
 * tracks remote participants through published events, printing each step's result.
 */
public class LogCloudExample {

    /**
     * Names the data source the log factory looks up; reassigned in step 2 to point the factory at
     * other data sources.
     */
    static final String DATASOURCE = "com.atomikos.icatch.logcloud_datasource_name";

    public static void main(String[] args) throws Exception {
        System.setProperty("com.atomikos.icatch.tm_unique_name", "logcloud");
        System.setProperty(DATASOURCE, "logcloudDS");
        // 500 ms here gives a leader lease of 2 × 500 ms = 1 s, which the 1100 ms sleep in step 4
        // outlasts.
        System.setProperty("com.atomikos.icatch.recovery_delay", "500");
        System.setProperty("com.atomikos.icatch.jvm_id", "jvm-A");

        System.out.println("1. Set up the LogCloud database");
        AtomikosNonXADataSourceBean ds = dataSource("logcloudDS", "jdbc:h2:mem:logcloud;DB_CLOSE_DELAY=-1");
        SQL.initDatabase(ds);
        SQL.populateLogCloudProperties(ds);
        // Changes recovery_delay in the stored configuration so the second populate shows whether
        // it keeps or resets the edited 20000.
        try (Connection c = ds.getConnection(); PreparedStatement s = c.prepareStatement(
                "UPDATE LOG_CLOUD_STARTUP_CONFIG SET PROPERTY_VALUE=? WHERE PROPERTY_NAME=?")) {
            s.setString(1, "20000");
            s.setString(2, "com.atomikos.icatch.recovery_delay");
            s.executeUpdate();
        }
        SQL.populateLogCloudProperties(ds);
        System.out.println("   config rows after a second populate: " + query(ds,
                "SELECT PROPERTY_NAME, PROPERTY_VALUE FROM LOG_CLOUD_STARTUP_CONFIG ORDER BY PROPERTY_NAME"));
        System.out.println("   JTA properties compatible: " + SQL.assertJtaPropertiesAreCompatibleWithLogCloud(ds));

        System.out.println("2. The core finds the plug-in");
        // get() throws if no OltpLogFactory provider is on the classpath.
        OltpLogFactory factory = ServiceLoader.load(OltpLogFactory.class).findFirst().get();
        System.out.println("   factory: " + factory.getClass().getName());
        // Set to false just before the log is created; the printout shows its value after
        // creation.
        ds.setIgnoreJtaTransactions(false);
        OltpLog log = factory.createOltpLog();
        System.out.println("   log: " + log.getClass().getName() + ", ignoreJtaTransactions="
                + ds.getIgnoreJtaTransactions() + ", resource registered: "
                + (Configuration.getResource("remotingRecoverableResource").getLog() == log));
        System.setProperty(DATASOURCE, "missingDS");
        // tryCreate only catches SysException, so any other failure from these attempts ends the
        // example.
        tryCreate(factory, "no data source under missingDS");
        SQL.initDatabase(dataSource("emptyDS", "jdbc:h2:mem:empty;DB_CLOSE_DELAY=-1"));
        System.setProperty(DATASOURCE, "emptyDS");
        tryCreate(factory, "database without configuration for logcloud");
        System.setProperty(DATASOURCE, "logcloudDS");
        System.setProperty("com.atomikos.icatch.max_timeout", "60000");
        tryCreate(factory, "max_timeout 60000 against 300000 in the database");
        // Cleared so that creating jvm-B's log in step 4 does not meet the same timeout mismatch.
        System.clearProperty("com.atomikos.icatch.max_timeout");

        System.out.println("3. Log records");
        // Expiry times below are relative to this one reading of the clock.
        long now = System.currentTimeMillis();
        log.write(new PendingTransactionRecord("tx1", TxState.IN_DOUBT, now + 60000, "logcloud", null));
        // tx1.sub passes "tx1" as the last argument, where the top-level records pass null.
        log.write(new PendingTransactionRecord("tx1.sub", TxState.IN_DOUBT, now + 60000, "logcloud", "tx1"));
        // Expires 300 ms from now, so after the later 400 ms sleep it counts as expired.
        log.write(new PendingTransactionRecord("tx2", TxState.COMMITTING, now + 300, "logcloud", null));
        log.write(new PendingTransactionRecord("tx3", TxState.ABORTING, now + 60000, "logcloud", null));
        try {
            // The expiry is already in the past, and this write is expected to throw
            // LogWriteException.
            log.write(new PendingTransactionRecord("tx4", TxState.COMMITTING, now - 1, "logcloud", null));
        } catch (LogWriteException e) {
            System.out.println("   expired record refused: " + e.getMessage());
        }
        System.out.println("   get(tx1): " + log.get("tx1"));
        System.out.println("   get(tx3), ABORTING ignored: " + log.get("tx3"));
        log.recordAsCommitting("tx1");
        System.out.println("   get(tx1) after recordAsCommitting: " + log.get("tx1"));
        System.out.println("   pending: " + sorted(log.getPendingTransactionRecords()));
        System.out.println("   in doubt: " + sorted(log.getIndoubtTransactionRecords()));
        Thread.sleep(400);
        System.out.println("   expired committing now: "
                + sorted(log.getExpiredPendingCommittingTransactionRecordsAt(System.currentTimeMillis())));
        System.out.println("   expired committing in 2 min: "
                + sorted(log.getExpiredPendingCommittingTransactionRecordsAt(System.currentTimeMillis() + 120000)));
        log.forget("tx2");
        // Forgets whatever is still reported in doubt at this point, as a single batch.
        log.forgetTransactionRecords(log.getIndoubtTransactionRecords());
        System.out.println("   pending after forget(tx2) and forgetTransactionRecords(in doubt): "
                + sorted(log.getPendingTransactionRecords()));
        System.out.println("   records for domain logcloud / other: " + log.containsRecordsForDomain("logcloud")
                + " / " + log.containsRecordsForDomain("other"));

        System.out.println("4. Leader election (lease of two recovery delays = 1 s)");
        System.setProperty("com.atomikos.icatch.jvm_id", "jvm-B");
        // A second log under jvm-B on the same database simulates another JVM competing for
        // leadership.
        OltpLog logB = factory.createOltpLog();
        System.out.println("   jvm-A active: " + log.isActive() + ", jvm-B active: " + logB.isActive());
        log.closing();
        System.out.println("   after jvm-A closing: jvm-A active: " + log.isActive() + ", jvm-B active: " + logB.isActive());
        // 1100 ms is longer than the 1 s lease, so jvm-A's lease has run out when jvm-B is asked
        // again.
        Thread.sleep(1100);
        System.out.println("   after the lease ran out: jvm-B active: " + logB.isActive()
                + ", leader row: " + query(ds, "SELECT ACTIVE_JVM_ID FROM LEADER"));

        System.out.println("5. Remote participants");
        RemotingRecoveryLog remoting = Configuration.getResource("remotingRecoverableResource").getLog();
        for (String tx : List.of("tx5", "tx6")) {
            EventPublisher.INSTANCE.publish(new TransactionPreparingEvent(tx, List.of("http://remote.example/" + tx, "xid://" + tx + ".local")));
            log.write(new PendingTransactionRecord(tx, TxState.COMMITTING, System.currentTimeMillis() + 60000, "logcloud", null));
        }
        // Entries are read after both COMMITTING records are written.
        System.out.println("   stored: " + sorted(remoting.getRemoteParticipantLogEntries()));
        EventPublisher.INSTANCE.publish(new TransactionCommittedEvent("tx5", 12));
        EventPublisher.INSTANCE.publish(new TransactionHeuristicEvent("tx6", TxState.HEUR_MIXED));
        // The printout shows which stored entries remain after one commit and one heuristic
        // outcome.
        System.out.println("   after tx5 committed and tx6 heuristic: " + sorted(remoting.getRemoteParticipantLogEntries()));
    }

    /**
     * The unique resource name is what the DATASOURCE property refers to; the pool is initialised
     * before it is returned.
     */
    static AtomikosNonXADataSourceBean dataSource(String name, String url) throws Exception {
        AtomikosNonXADataSourceBean ds = new AtomikosNonXADataSourceBean();
        ds.setUniqueResourceName(name);
        ds.setUrl(url);
        ds.setMaxPoolSize(3);
        ds.init();
        return ds;
    }

    static List<String> sorted(Collection<?> items) {
        // Sorting the string forms makes the printed order independent of the collection's
        // iteration order.
        return items.stream().map(String::valueOf).sorted().toList();
    }

    static void tryCreate(OltpLogFactory factory, String situation) {
        try {
            // The created log is discarded; only whether creation succeeds is printed.
            factory.createOltpLog();
            System.out.println("   " + situation + ": created");
        } catch (SysException e) {
            System.out.println("   " + situation + ": refused: " + e.getMessage());
        }
    }

    static String query(AtomikosNonXADataSourceBean ds, String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // Rows are joined with ", " and a second column is appended after "=", so
                // two-column rows print as "A=1, B=2".
                rows.append(rows.length() == 0 ? "" : ", ").append(rs.getString(1));
                if (rs.getMetaData().getColumnCount() > 1) rows.append('=').append(rs.getString(2));
            }
        }
        return rows.toString();
    }
}
