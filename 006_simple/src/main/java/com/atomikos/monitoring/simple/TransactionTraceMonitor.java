package com.atomikos.monitoring.simple;

import com.atomikos.icatch.event.Event;

/**
 * A simple monitor that does nothing. THIS SHOULD BE CONSIDERED AN EXAMPLE
 * AND REPLACED IN PRODUCTION SYSTEMS.
 *  
 */

public class TransactionTraceMonitor extends com.atomikos.monitoring.TransactionTraceMonitor{

	/**
	 * Deliberately drops every event; nothing is printed or stored.
	 */
	protected void logEvent(Event event) {
		//do nothing
	}


}
