/*
 * Logs each transaction event it receives at DEBUG level, formatted by Strategies with the event's
 * creation time.
 */
package com.atomikos.monitoring.logs;

import com.atomikos.icatch.event.Event;
import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;

public class TransactionTraceMonitor extends com.atomikos.monitoring.TransactionTraceMonitor {

    private static Logger LOGGER = LoggerFactory.createLogger(TransactionTraceMonitor.class);

    protected void logEvent(Event event) {
        // Checked first, so the reflective formatting is skipped entirely when debug is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.logDebug(Strategies.format(event.eventCreationTimestamp, event));
        }
    }
}
