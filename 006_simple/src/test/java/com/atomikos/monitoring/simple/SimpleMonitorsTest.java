/*
 * Checks which events the simple monitors print, by redirecting standard error into an in-memory
 * buffer once for the class. One test registers the four event monitors and checks two things.
 * Each routed event must appear exactly once as its own line, and none of the ignored ones may
 * appear. The other test registers a health monitor and compares one report for a known window of
 * ten transactions line by line.
 */
package com.atomikos.monitoring.simple;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atomikos.datasource.pool.event.*;
import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.recovery.*;
import com.atomikos.icatch.event.transaction.*;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.TxState;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SimpleMonitorsTest {

    static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeAll
    static void captureStandardError() {
        // Autoflush is on, so every println reaches the buffer at once and err.toString() sees it.
        System.setErr(new PrintStream(err, true));
    }

    static void publish(Event... events) {
        for (Event event : events) {
            EventPublisher.INSTANCE.publish(event);
        }
    }

    @Test
    void eachMonitorPrintsExactlyTheEventsItsBaseRoutesToIt() {
        for (EventListener monitor : List.of(new ConnectionPoolMonitor(), new OltpMonitor(), new RecoveryMonitor(), new TransactionTraceMonitor())) {
            EventPublisher.INSTANCE.registerEventListener(monitor);
        }
        Event[] routed = { new ConnectionPoolExhaustedEvent("pool"), new ConnectionPoolMaintainedEvent("pool"),
                new PooledConnectionReusedAcrossTransactionBoundaryEvent("pool"), new TransactionHeuristicEvent("t1", TxState.HEUR_MIXED),
                new TransactionTimeoutEvent("t2", 500), new ParticipantHeuristicEvent("t3", "p"), new RecoveryStartedEvent(),
                new RecoveryEndedEvent(), new RecoveryFailedEvent(), new RecoveryLeaderElectedEvent("jvm"),
                new TransactionLogWriteFailedEvent("t4"), new TransactionLogWriteExpiredEvent("t5", 0) };
        // No monitor may print these events, whether they are transaction progress or outcome
        // events.
        Event[] ignored = { new ParticipantCommittingEvent("t6", "p"), new TransactionPreparingEvent("t7", List.of("p")),
                new TransactionCommittedEvent("t8", 1), new TransactionAbandonedEvent("t9") };
        publish(routed);
        publish(ignored);

        String out = err.toString();
        for (Event event : routed) {
            String line = event + System.lineSeparator();
            // indexOf equal to lastIndexOf means the line occurs once, so no two monitors print
            // the same event.
            assertTrue(out.contains(line) && out.indexOf(line) == out.lastIndexOf(line), line);
        }
        for (Event event : ignored) {
            assertFalse(out.contains(event.toString()), event.toString());
        }
    }

    @Test
    void healthMonitorPrintsTheStatisticsOfItsWindow() throws Exception {
        System.setProperty("com.atomikos.monitoring.interval_seconds", "1");
        EventPublisher.INSTANCE.registerEventListener(new SystemHealthMonitor());
        // Commits take 10, 20 … 60 ms; with two read-only events, one abort and one timeout, the
        // window holds 10 events.
        for (int i = 1; i <= 6; i++) {
            publish(new TransactionCommittedEvent("c" + i, 10 * i));
        }
        publish(new TransactionReadOnlyEvent("r1", 5), new TransactionReadOnlyEvent("r2", 5),
                new TransactionAbortedEvent("a1", 70), new TransactionTimeoutEvent("o1", 500));
        // Waits up to 3 s for the report; "80.0 %" is taken as the sign that it was printed.
        for (int i = 0; i < 30 && !err.toString().contains("80.0 %"); i++) {
            Thread.sleep(100);
        }
        // Runs of spaces are squeezed to one so column padding does not matter. Expected figures:
        // (6 commits + 2 read-only) / 10 = 80 %, giving 8 commits in the 1 s window. The average
        // 27 is (210 + 5 + 5) / 8 = 27.5 cut to 27, and the max is 60, so the abort's 70 and the
        // timeout's 500 stay out of the duration figures.
        assertTrue(err.toString().replaceAll(" +", " ").contains("""
                totalEventCountSinceLastPublish: 10
                percentCommitted: 80.0 %
                percentAborted: 10.0 %
                percentTimeout: 10.0 % (normally also counted as rollback)
                percentExpiredInDoubt: 0.0 %
                percentHeuristic: 0.0 %
                commitsPerSecond: 8.0
                averageTransactionDurationMillis: 27
                maxTransactionDurationMillis: 60
                averageTimeoutDurationMillis: 500
                maxTimeoutDurationMillis: 500
                """), err.toString());
    }
}
