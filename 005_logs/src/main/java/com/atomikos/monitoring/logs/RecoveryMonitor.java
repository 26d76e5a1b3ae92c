/*
 * Logs recovery-related events at INFO level by overriding seven hooks of the parent recovery
 * monitor, covering recovery progress, participant heuristics and transaction log write problems.
 * Every hook does the same thing: it passes the event and its creation timestamp to
 * Strategies.format and logs the single resulting line, so the format property alone decides the
 * layout.
 */
package com.atomikos.monitoring.logs;

import com.atomikos.icatch.event.recovery.RecoveryEndedEvent;
import com.atomikos.icatch.event.recovery.RecoveryFailedEvent;
import com.atomikos.icatch.event.recovery.RecoveryLeaderElectedEvent;
import com.atomikos.icatch.event.recovery.RecoveryStartedEvent;
import com.atomikos.icatch.event.transaction.ParticipantHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteExpiredEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteFailedEvent;
import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;

public class RecoveryMonitor extends com.atomikos.monitoring.RecoveryMonitor  {

    private static final Logger LOGGER = LoggerFactory.createLogger(RecoveryMonitor.class);

    @Override
    protected void logParticipantHeuristicEvent(ParticipantHeuristicEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    /**
     * A failed recovery is logged at INFO like the others, so filtering by log level will not pick
     * it out.
     */
    @Override
    protected void logRecoveryFailedEvent(RecoveryFailedEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    @Override
    protected void logRecoveryStartedEvent(RecoveryStartedEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    @Override
    protected void logRecoveryEndedEvent(RecoveryEndedEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    @Override
    protected void logRecoveryLeaderElectedEvent(RecoveryLeaderElectedEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    /**
     * Log-write expiry and failure events come from the transaction event package but are reported
     * here in the same INFO format.
     */
    @Override
    protected void logTransactionLogWriteExpiredEvent(TransactionLogWriteExpiredEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    @Override
    protected void logTransactionLogWriteFailedEvent(TransactionLogWriteFailedEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }
}
