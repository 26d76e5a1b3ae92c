package com.atomikos.monitoring;

import com.atomikos.datasource.pool.event.ConnectionPoolExhaustedEvent;
import com.atomikos.datasource.pool.event.ConnectionPoolMaintainedEvent;
import com.atomikos.datasource.pool.event.PooledConnectionReusedAcrossTransactionBoundaryEvent;
import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;

/**
 * Latches on to the necessary events in one place to potentially log or act on
 * the events. Extend me, then
 * {@link com.atomikos.icatch.event.AggregatingEventPublisher#subscribe(EventListener)}
 * an instance of the extended class to the event stream.
 * 
 */
public abstract class ConnectionPoolMonitor implements EventListener {

	/**
	 * Dispatches on the runtime event type. Events that match none of the three pool types are ignored. Only
	 * the first matching branch runs, so an event is passed to at most one log method.
	 */
	public void eventOccurred(Event eventIn) {

		// connectionpool
		if (eventIn instanceof ConnectionPoolExhaustedEvent) {
			logConnectionPoolExhaustedEvent((ConnectionPoolExhaustedEvent) eventIn);

		} else if (eventIn instanceof PooledConnectionReusedAcrossTransactionBoundaryEvent) {
			// Reached only when the event is not a ConnectionPoolExhaustedEvent, so an event of
			// both types is logged once, as exhausted.
			logPooledConnectionReusedAcrossTransactionBoundaryEvent((PooledConnectionReusedAcrossTransactionBoundaryEvent) eventIn);

		} else if (eventIn instanceof ConnectionPoolMaintainedEvent) {
			logConnectionPoolMaintainedEvent((ConnectionPoolMaintainedEvent) eventIn);

		}
	}

	/**
	 * Log the connection pool exhausted event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logConnectionPoolExhaustedEvent(
			ConnectionPoolExhaustedEvent eventIn);

	/**
	 * Log the same connection being handed out across a TX boundary.
	 * 
	 * @param eventIn
	 */
	protected abstract void logPooledConnectionReusedAcrossTransactionBoundaryEvent(
			PooledConnectionReusedAcrossTransactionBoundaryEvent eventIn);
	
    /**
     * Log the connection pool maintenance event.
     * 
     * @param eventIn
     */
    protected abstract void logConnectionPoolMaintainedEvent(ConnectionPoolMaintainedEvent eventIn);


}
