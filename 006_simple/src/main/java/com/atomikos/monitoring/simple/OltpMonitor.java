package com.atomikos.monitoring.simple;

import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionTimeoutEvent;

/**
 * A simple OLTP monitoring implementation that prints on StdErr.
 * 
 * THIS SHOULD BE CONSIDERED AN EXAMPLE: REPLACE WITH YOUR OWN PRODUCTION
 * FRAMEWORK.
 * 
 */

public class OltpMonitor extends com.atomikos.monitoring.OltpMonitor {

	/**
	 * Heuristic outcomes are printed as-is via toString(); a null event prints as null.
	 */
	protected void logTransactionHeuristicEvent(
			TransactionHeuristicEvent event) {
		
		System.err.println(event);
		
	}

	/**
	 * Timeouts use the same unformatted standard error output.
	 */
	protected void logTransactionTimeoutEvent(TransactionTimeoutEvent event) {
		System.err.println(event);
		
	}

}
