/*
 * Logs transaction heuristic and timeout events at INFO level by overriding two hooks of the
 * parent OLTP monitor, formatting each through Strategies with the event's creation time.
 */
package com.atomikos.monitoring.logs;

import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionTimeoutEvent;
import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;

public class OltpMonitor extends com.atomikos.monitoring.OltpMonitor {

    private static final Logger LOGGER = LoggerFactory.createLogger(OltpMonitor.class);

    @Override
    protected void logTransactionHeuristicEvent(TransactionHeuristicEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    @Override
    protected void logTransactionTimeoutEvent(TransactionTimeoutEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }
}
