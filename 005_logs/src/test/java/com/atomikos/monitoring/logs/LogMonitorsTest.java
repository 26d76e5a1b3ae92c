/*
 * Checks the java.util.logging monitors by capturing every record logged under
 * com.atomikos.monitoring.logs in an in-memory list instead of printing it. The capture and three
 * event monitors are set up once for the class on the shared EventPublisher, so both tests see the
 * same records and listeners. Each test publishes events, then filters the captured lines, each
 * shown as "LEVEL message", by a substring.
 */
package com.atomikos.monitoring.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atomikos.datasource.pool.event.ConnectionPoolMaintainedEvent;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.transaction.ParticipantHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.publish.EventPublisher;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogMonitorsTest {

    static final Logger LOGS = Logger.getLogger("com.atomikos.monitoring.logs");
    /**
     * The health report arrives while the test thread polls this list, so it must allow adds and
     * reads at the same time.
     */
    static final List<LogRecord> records = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void captureLogs() {
        // Keeps the captured lines from also reaching the root logger's console output.
        LOGS.setUseParentHandlers(false);
        LOGS.addHandler(new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {}

            public void close() {}
        });
        // EventPublisher.INSTANCE is shared, so these listeners stay registered for every test in
        // the class.
        for (EventListener monitor : List.of(new ConnectionPoolMonitor(), new RecoveryMonitor(), new TransactionTraceMonitor())) {
            EventPublisher.INSTANCE.registerEventListener(monitor);
        }
    }

    static List<String> logged(String text) {
        // A line matches if the substring occurs anywhere in "LEVEL message", which is why callers
        // search for "=info1" rather than "info1".
        return records.stream().map(record -> record.getLevel() + " " + record.getMessage()).filter(line -> line.contains(text)).toList();
    }

    @Test
    void eachEventIsOneKeyValueLineStampedWithItsCreationTimeAndTracedOnlyAtDebugLevel() {
        LOGS.setLevel(Level.INFO);
        ConnectionPoolMaintainedEvent maintained = new ConnectionPoolMaintainedEvent("pool1");
        EventPublisher.INSTANCE.publish(maintained);
        EventPublisher.INSTANCE.publish(new ParticipantHeuristicEvent("info1", "p"));
        LOGS.setLevel(Level.FINE);
        EventPublisher.INSTANCE.publish(new ParticipantHeuristicEvent("debug1", "p"));

        // The pool event must give exactly one INFO line: the creation timestamp in ISO 8601, then
        // space-separated key=value pairs.
        assertEquals(List.of("INFO " + Strategies.toISO8601(maintained.eventCreationTimestamp)
                + " type=ConnectionPoolMaintainedEvent uniqueResourceName=pool1"), logged("pool1"));
        // At INFO only one line names info1, so the FINE trace of that event was dropped.
        assertEquals(1, logged("=info1").size());
        // After lowering to FINE a second line names debug1, and that second line is at FINE.
        assertTrue(logged("=debug1").get(1).startsWith("FINE "));
    }

    @Test
    void healthMonitorLogsEachReportAsOneLine() throws Exception {
        // Set before the health monitor is created and registered, giving a one-second reporting
        // window.
        System.setProperty("com.atomikos.monitoring.interval_seconds", "1");
        EventPublisher.INSTANCE.registerEventListener(new SystemHealthMonitor());
        EventPublisher.INSTANCE.publish(new TransactionCommittedEvent("c1", 40));
        // Polls up to 30 × 100 ms = 3 s; the trailing space in the key makes a count of 10 or 12
        // not match "=1 ".
        for (int i = 0; i < 30 && logged("totalEventCountSinceLastPublish=1 ").isEmpty(); i++) {
            Thread.sleep(100);
        }
        String line = logged("totalEventCountSinceLastPublish=1 ").get(0);
        assertTrue(line.contains(" type=Statistics ") && line.contains(" averageTransactionDurationMillis=40 "), line);
    }
}
