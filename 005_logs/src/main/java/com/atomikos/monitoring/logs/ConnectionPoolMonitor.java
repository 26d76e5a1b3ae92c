/*
 * Writes connection pool events to the log at INFO level by overriding three pool-event hooks of
 * the parent monitor. Each hook sends its event to doLogEvent, which formats the event through the
 * configured Strategies layout with the event's own creation time, so all three event kinds share
 * one line format.
 */
package com.atomikos.monitoring.logs;

import com.atomikos.datasource.pool.event.ConnectionPoolEvent;
import com.atomikos.datasource.pool.event.ConnectionPoolExhaustedEvent;
import com.atomikos.datasource.pool.event.ConnectionPoolMaintainedEvent;
import com.atomikos.datasource.pool.event.PooledConnectionReusedAcrossTransactionBoundaryEvent;
import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;

public class ConnectionPoolMonitor extends com.atomikos.monitoring.ConnectionPoolMonitor{

    private static final Logger LOGGER = LoggerFactory.createLogger(ConnectionPoolMonitor.class);

    @Override
    protected void logConnectionPoolExhaustedEvent(ConnectionPoolExhaustedEvent event) {
        doLogEvent(event);
    }

    /**
     * Shared by all three hooks; the line starts with the time the event was created, not the time
     * it was logged.
     */
    private void doLogEvent(ConnectionPoolEvent event) {
        LOGGER.logInfo(Strategies.format(event.eventCreationTimestamp, event));
    }

    @Override
    protected void logPooledConnectionReusedAcrossTransactionBoundaryEvent(PooledConnectionReusedAcrossTransactionBoundaryEvent event) {
        doLogEvent(event);
    }

    @Override
    protected void logConnectionPoolMaintainedEvent(ConnectionPoolMaintainedEvent event) {
        doLogEvent(event);
    }
}
