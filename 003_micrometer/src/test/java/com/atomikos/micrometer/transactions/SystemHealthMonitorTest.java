/*
 * Checks that SystemHealthMonitor records transaction outcomes in a timer named transactions,
 * tagged with the jvm id from the system property and an outcome name. The static block adds a
 * simple registry once for the class, so the meters can be read back. Each test uses its own jvm
 * id, so the two tests' timers stay apart in the shared global registry.
 */
package com.atomikos.micrometer.transactions;

import static org.junit.jupiter.api.Assertions.*;

import com.atomikos.icatch.event.transaction.*;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.TxState;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SystemHealthMonitorTest {

    static {
        Metrics.globalRegistry.add(new SimpleMeterRegistry());
    }

    /**
     * Looks up the timer by name and both tags; get throws if no matching timer exists yet.
     */
    private static Timer timer(String jvmId, String outcome) {
        return Metrics.globalRegistry.get("transactions").tags("jvm.id", jvmId, "outcome", outcome).timer();
    }

    @Test
    void timesPublishedOutcomes() {
        // Set before the monitor is built and registered, so its timers carry this tag.
        System.setProperty("com.atomikos.icatch.jvm_id", "outcomes");
        EventPublisher.INSTANCE.registerEventListener(new SystemHealthMonitor());
        EventPublisher.INSTANCE.publish(new TransactionCommittedEvent("a", 100));
        EventPublisher.INSTANCE.publish(new TransactionReadOnlyEvent("b", 20));
        EventPublisher.INSTANCE.publish(new TransactionTimeoutEvent("c", 300));
        EventPublisher.INSTANCE.publish(new TransactionAbortedEvent("d", 40));
        // Committed (100 ms) and read-only (20 ms) both count as commit: 2 samples, 120 ms in
        // total.
        assertEquals(2, timer("outcomes", "commit").count());
        assertEquals(120, timer("outcomes", "commit").totalTime(TimeUnit.MILLISECONDS));
        // The timeout event counts as timeout and the aborted event as rollback, one sample each.
        assertEquals(300, timer("outcomes", "timeout").totalTime(TimeUnit.MILLISECONDS));
        assertEquals(1, timer("outcomes", "timeout").count());
        assertEquals(40, timer("outcomes", "rollback").totalTime(TimeUnit.MILLISECONDS));
        assertEquals(1, timer("outcomes", "rollback").count());
    }

    @Test
    void timesHeuristicAndInDoubtStatesAtMaxTimeout() {
        System.setProperty("com.atomikos.icatch.jvm_id", "heuristics");
        // max_timeout is read when the monitor is built: clearing it straight afterwards still
        // leaves 5000 ms in use below.
        System.setProperty("com.atomikos.icatch.max_timeout", "5000");
        SystemHealthMonitor monitor = new SystemHealthMonitor();
        System.clearProperty("com.atomikos.icatch.max_timeout");
        // Heuristic events carry no duration, so each recorded one is timed at max_timeout.
        // HEUR_MIXED goes to heuristic, IN_DOUBT to in-doubt, and COMMITTING is not recorded.
        monitor.eventOccurred(new TransactionHeuristicEvent("a", TxState.HEUR_MIXED));
        monitor.eventOccurred(new TransactionHeuristicEvent("b", TxState.IN_DOUBT));
        monitor.eventOccurred(new TransactionHeuristicEvent("c", TxState.COMMITTING));
        assertEquals(1, timer("heuristics", "heuristic").count());
        assertEquals(5000, timer("heuristics", "heuristic").totalTime(TimeUnit.MILLISECONDS));
        assertEquals(1, timer("heuristics", "in-doubt").count());
        assertEquals(5000, timer("heuristics", "in-doubt").totalTime(TimeUnit.MILLISECONDS));
    }
}
