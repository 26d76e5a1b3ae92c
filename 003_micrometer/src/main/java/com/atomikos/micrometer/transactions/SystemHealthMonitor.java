/*
 * Listens to transaction events and records each outcome on one of five Micrometer timers. All
 * five share the name transactions and differ by an outcome tag, plus the JVM id. Commit,
 * read-only, timeout and rollback events record the transaction's measured duration. Heuristic and
 * expired in-doubt events carry no duration here, so they record the configured maximum timeout
 * instead. Events of any other type are ignored.
 */
package com.atomikos.micrometer.transactions;

import com.atomikos.icatch.config.Configuration;
import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.transaction.TransactionAbortedEvent;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.icatch.event.transaction.TransactionDurationEvent;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionReadOnlyEvent;
import com.atomikos.icatch.event.transaction.TransactionTimeoutEvent;
import com.atomikos.recovery.TxState;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

public class SystemHealthMonitor implements EventListener {
    private final Timer commitTimer;
    private final Timer timeoutTimer;
    private final Timer abortTimer;
    private final Timer expiredInDoubtTimer;
    private final Timer heuristicTimer;
    /**
     * This is read once at construction and recorded as milliseconds for heuristic and in-doubt
     * outcomes, so later configuration changes are not picked up.
     */
    private final long maxTimeout;

    public SystemHealthMonitor() {
        final String jvmId = Configuration.getConfigProperties().getJvmId();
        maxTimeout = Configuration.getConfigProperties().getMaxTimeout();
        commitTimer = Timer.builder("transactions")
                .description("committed transactions")
        		.tag("outcome", "commit")
        		.tag("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
        timeoutTimer = Timer.builder("transactions")
                .description("timed-out transactions (normally also counted as rollback)")
        		.tag("outcome", "timeout")
        		.tag("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
        abortTimer = Timer.builder("transactions")
                .description("aborted transactions")
        		.tag("outcome", "rollback")
        		.tag("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
        expiredInDoubtTimer = Timer.builder("transactions")
                .description("expired in-doubt transactions")
        		.tag("outcome", "in-doubt")
        		.tag("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
        heuristicTimer = Timer.builder("transactions")
                .description("heuristic transactions")
        		.tag("outcome", "heuristic")
        		.tag("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
    }

    public void eventOccurred(Event event) {
        // The branches are tested in order and only the first match records, so each event is
        // counted on at most one timer. Read-only outcomes count as commits. The casts assume that
        // these event types are TransactionDurationEvent instances.
        if (event instanceof TransactionCommittedEvent || event instanceof TransactionReadOnlyEvent) {
            TransactionDurationEvent e = (TransactionDurationEvent) event;
            commitTimer.record(e.getTransactionDurationMillis(), TimeUnit.MILLISECONDS);
        }
        else if (event instanceof TransactionTimeoutEvent) {
            TransactionDurationEvent e = (TransactionDurationEvent) event;
            timeoutTimer.record(e.getTransactionDurationMillis(), TimeUnit.MILLISECONDS);
        }
        else if (event instanceof TransactionAbortedEvent) {
            TransactionDurationEvent e = (TransactionDurationEvent) event;
            abortTimer.record(e.getTransactionDurationMillis(), TimeUnit.MILLISECONDS);
        }
        else if (event instanceof TransactionHeuristicEvent) {
            TransactionHeuristicEvent hEvent = (TransactionHeuristicEvent) event;
            // A heuristic state is checked before IN_DOUBT, and any other state records nothing.
            // The recorded value is the fixed maxTimeout, not a measured duration. For example, a
            // maximum timeout of 300000 records 300000 ms every time.
            if (hEvent.state.isHeuristic()) {
                heuristicTimer.record(maxTimeout, TimeUnit.MILLISECONDS);
            } else if (hEvent.state == TxState.IN_DOUBT) {
                expiredInDoubtTimer.record(maxTimeout, TimeUnit.MILLISECONDS);
            }
        }
    }
}
