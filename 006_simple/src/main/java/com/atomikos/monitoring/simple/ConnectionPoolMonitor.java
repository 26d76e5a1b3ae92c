package com.atomikos.monitoring.simple;

import com.atomikos.datasource.pool.event.ConnectionPoolExhaustedEvent;
import com.atomikos.datasource.pool.event.ConnectionPoolMaintainedEvent;
import com.atomikos.datasource.pool.event.PooledConnectionReusedAcrossTransactionBoundaryEvent;

/**
 * A simple connection pool monitoring implementation that prints on StdErr.
 * 
 * THIS SHOULD BE CONSIDERED AN EXAMPLE: REPLACE WITH YOUR OWN PRODUCTION
 * FRAMEWORK.
 * 
 */

public class ConnectionPoolMonitor extends com.atomikos.monitoring.ConnectionPoolMonitor {

	/**
	 * Each event is printed through its toString() on standard error; a null event prints the text
	 * null instead of throwing.
	 */
	protected void logConnectionPoolExhaustedEvent(
			ConnectionPoolExhaustedEvent event) {
		
		System.err.println(event);
		
	}

	/**
	 * Reuse across a transaction boundary is reported the same way, with no filtering.
	 */
	protected void logPooledConnectionReusedAcrossTransactionBoundaryEvent(
			PooledConnectionReusedAcrossTransactionBoundaryEvent event) {
		
		System.err.println(event);
		
	}

	protected void logConnectionPoolMaintainedEvent(
			ConnectionPoolMaintainedEvent event) {
		
		System.err.println(event);
		
	}

}
