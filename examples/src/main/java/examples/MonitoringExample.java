/*
 * Selects one of two sets of event monitors from the first argument, registers them and publishes
 * events to them. A health monitor, subclassed so that it counts down a latch after its first
 * report, then receives a window of ten finished transactions. The main thread waits on that latch
 * for up to 10 s. Outside the simple mode a console handler is installed on the monitors' logger
 * first, so FINE lines are shown as well.
 */
package examples;

import com.atomikos.datasource.pool.event.ConnectionPoolExhaustedEvent;
import com.atomikos.datasource.pool.event.ConnectionPoolMaintainedEvent;
import com.atomikos.datasource.pool.event.PooledConnectionReusedAcrossTransactionBoundaryEvent;
import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.recovery.RecoveryEndedEvent;
import com.atomikos.icatch.event.recovery.RecoveryFailedEvent;
import com.atomikos.icatch.event.recovery.RecoveryLeaderElectedEvent;
import com.atomikos.icatch.event.recovery.RecoveryStartedEvent;
import com.atomikos.icatch.event.transaction.ParticipantAbortingEvent;
import com.atomikos.icatch.event.transaction.ParticipantCommittingEvent;
import com.atomikos.icatch.event.transaction.ParticipantHeuristicEvent;
import com.atomikos.icatch.event.transaction.PresumedAbortEvent;
import com.atomikos.icatch.event.transaction.ReplayCommitEvent;
import com.atomikos.icatch.event.transaction.TransactionAbortedEvent;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteExpiredEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteFailedEvent;
import com.atomikos.icatch.event.transaction.TransactionPreparingEvent;
import com.atomikos.icatch.event.transaction.TransactionReadOnlyEvent;
import com.atomikos.icatch.event.transaction.TransactionTimeoutEvent;
import com.atomikos.monitoring.Statistics;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.TxState;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Registers the monitors of 006 ("simple", the default) or of 005 ("logs" as key=value, "json")
 * with the event publisher, publishes one event of each kind they route and then ten finished
 * transactions as the core would, and waits for one health report. What the monitors wrote shows
 * on standard error: 006 prints there, 005's log lines go there through java.util.logging.
 */
public class MonitoringExample {

    // java.util.logging holds loggers weakly: keep the one whose level is set.
    private static final Logger LOGS = Logger.getLogger("com.atomikos.monitoring.logs");

    public static void main(String[] args) throws Exception {
        // Any argument other than "simple" selects the logging monitors; "json" also switches
        // their format.
        String mode = args.length > 0 ? args[0] : "simple";
        // Must be set before the health monitor below is created.
        System.setProperty("com.atomikos.monitoring.interval_seconds", "1");
        if (mode.equals("json")) {
            System.setProperty("com.atomikos.monitoring.logs.format", "json");
        }
        boolean simple = mode.equals("simple");
        if (!simple) {
            showLogLines();
        }
        // Fully qualified names are needed because both monitor packages use the same class names.
        List<EventListener> monitors = simple
                ? List.of(new com.atomikos.monitoring.simple.ConnectionPoolMonitor(), new com.atomikos.monitoring.simple.OltpMonitor(),
                        new com.atomikos.monitoring.simple.RecoveryMonitor(), new com.atomikos.monitoring.simple.TransactionTraceMonitor())
                : List.of(new com.atomikos.monitoring.logs.ConnectionPoolMonitor(), new com.atomikos.monitoring.logs.OltpMonitor(),
                        new com.atomikos.monitoring.logs.RecoveryMonitor(), new com.atomikos.monitoring.logs.TransactionTraceMonitor());
        monitors.forEach(EventPublisher.INSTANCE::registerEventListener);

        // Headers go to standard error so they interleave in order with the monitors' output.
        System.err.println("-- " + mode + ": one event of each kind the monitors route");
        publish(new ConnectionPoolExhaustedEvent("orders-db"), new ConnectionPoolMaintainedEvent("orders-db"),
                new PooledConnectionReusedAcrossTransactionBoundaryEvent("orders-db"),
                new TransactionHeuristicEvent("tx-1", TxState.HEUR_MIXED),
                new ParticipantHeuristicEvent("tx-1", "http://shipping/participant"),
                new RecoveryStartedEvent(), new RecoveryEndedEvent(), new RecoveryFailedEvent(),
                new RecoveryLeaderElectedEvent("jvm-a"), new TransactionLogWriteFailedEvent("tx-2"),
                new TransactionLogWriteExpiredEvent("tx-3", 0),
                new TransactionPreparingEvent("tx-4", List.of("http://billing/participant")),
                new ParticipantCommittingEvent("tx-4", "http://billing/participant"),
                new ParticipantAbortingEvent("tx-5", "http://billing/participant"),
                new ReplayCommitEvent("tx-6"), new PresumedAbortEvent("tx-7"));

        System.err.println("-- a window of 6 committed, 2 read-only, 1 aborted and 1 timed-out transaction");
        // One count: the first health report releases main.
        CountDownLatch reported = new CountDownLatch(1);
        EventPublisher.INSTANCE.registerEventListener(simple
                ? new com.atomikos.monitoring.simple.SystemHealthMonitor() {
                    @Override
                    protected void logFormattedStatisticsMessage(Statistics statistics) {
                        super.logFormattedStatisticsMessage(statistics);
                        reported.countDown();
                    }
                }
                : new com.atomikos.monitoring.logs.SystemHealthMonitor() {
                    @Override
                    protected void logFormattedStatisticsMessage(Statistics statistics) {
                        super.logFormattedStatisticsMessage(statistics);
                        reported.countDown();
                    }
                });
        // Durations 10 to 60 ms for the six commits; with two read-only, one abort and one timeout
        // the window has 10 transactions.
        for (int i = 1; i <= 6; i++) {
            publish(new TransactionCommittedEvent("tx-c" + i, 10 * i));
        }
        publish(new TransactionReadOnlyEvent("tx-r1", 5), new TransactionReadOnlyEvent("tx-r2", 5),
                new TransactionAbortedEvent("tx-a1", 70), new TransactionTimeoutEvent("tx-t1", 500));
        // If no report comes within 10 s a notice is printed; main returns either way.
        if (!reported.await(10, TimeUnit.SECONDS)) {
            System.err.println("no health report within 10 seconds");
        }
    }

    private static void publish(Event... events) {
        for (Event event : events) {
            EventPublisher.INSTANCE.publish(event);
        }
    }

    /**
     * Plays the host's logging set-up: 005's lines, the trace monitor's at FINE included, one per
     * line with their level and the monitor that wrote them.
     */
    private static void showLogLines() {
        // ConsoleHandler writes to standard error and by default passes only INFO and above, hence
        // the FINE level on it.
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.FINE);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                // Shows only the part of the logger name after the last dot, so "a.b.C" prints as
                // "C".
                return record.getLevel() + " " + name.substring(name.lastIndexOf('.') + 1) + ": " + record.getMessage()
                        + System.lineSeparator();
            }
        });
        // Loggers under this name that set no level of their own inherit FINE from it.
        LOGS.setLevel(Level.FINE);
        // Without this, INFO lines would also reach the root logger's console handler and appear
        // twice.
        LOGS.setUseParentHandlers(false);
        LOGS.addHandler(handler);
    }
}
