/*
 * Tests the periodic statistics of SystemHealthMonitor through Recorder, a subclass that puts each
 * Statistics report in a queue instead of logging it. The reporting interval comes from a system
 * property read when the monitor is built, so monitorReportingEvery sets it first. Tests then wait
 * up to 3 seconds for each report.
 */
package com.atomikos.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atomikos.icatch.event.transaction.*;
import com.atomikos.recovery.TxState;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;

class SystemHealthMonitorTest {

    static class Recorder extends SystemHealthMonitor {
        /**
         * Reports arrive on the monitor's own schedule, so a blocking queue lets the test thread
         * wait for them.
         */
        final BlockingQueue<Statistics> reports = new LinkedBlockingQueue<>();

        protected void logFormattedStatisticsMessage(Statistics statistics) {
            reports.add(statistics);
        }

        Statistics nextReport() throws InterruptedException {
            // Returns null if no report comes within 3 seconds.
            return reports.poll(3, TimeUnit.SECONDS);
        }
    }

    static Recorder monitorReportingEvery(String seconds) {
        System.setProperty("com.atomikos.monitoring.interval_seconds", seconds);
        return new Recorder();
    }

    @Test
    void onlyReadOnlyCountsAsCommittedAndTheNextWindowIsEmpty() throws Exception {
        Recorder monitor = monitorReportingEvery("1");
        // Two read-only events of 30 and 50 ms: 100 percent committed, average (30 + 50) / 2 = 40,
        // maximum 50.
        monitor.eventOccurred(new TransactionReadOnlyEvent("r1", 30));
        monitor.eventOccurred(new TransactionReadOnlyEvent("r2", 50));

        Statistics report = monitor.nextReport();
        assertEquals(100f, report.percentCommitted);
        assertEquals(40, report.averageTransactionDurationMillis);
        assertEquals(50, report.maxTransactionDurationMillis);

        // Counts start again for each window, so the next report has no events, and every figure
        // is 0.
        Statistics empty = monitor.nextReport();
        assertEquals(0, empty.totalEventCountSinceLastPublish);
        assertEquals(0f, empty.percentCommitted);
        assertEquals(0, empty.averageTransactionDurationMillis);
        assertEquals(0, empty.maxTransactionDurationMillis);
    }

    @Test
    void heuristicStatesAreCountedApartFromInDoubtAndOtherStatesNotAtAll() throws Exception {
        Recorder monitor = monitorReportingEvery("1");
        monitor.eventOccurred(new TransactionHeuristicEvent("h1", TxState.HEUR_MIXED));
        monitor.eventOccurred(new TransactionHeuristicEvent("h2", TxState.IN_DOUBT));
        // COMMITTING is not counted, so there are 2 events; the one heuristic is half of them, 50
        // percent.
        monitor.eventOccurred(new TransactionHeuristicEvent("h3", TxState.COMMITTING));

        Statistics report = monitor.nextReport();
        assertEquals(2, report.totalEventCountSinceLastPublish);
        assertEquals(1, report.heuristicCount);
        assertEquals(1, report.expiredInDoubtCount);
        assertEquals(50f, report.percentHeuristic);
    }

    @Test
    void anIntervalBelowOneFallsBackToSixtySeconds() {
        // An interval of 0 is replaced by 60 seconds: six commits over 60 seconds give 0.1 per
        // second.
        Recorder monitor = monitorReportingEvery("0");
        for (int i = 0; i < 6; i++) {
            monitor.eventOccurred(new TransactionCommittedEvent("c" + i, 10));
        }
        assertEquals(0.1f, monitor.getReportedCommitsPerSecond());
    }
}
