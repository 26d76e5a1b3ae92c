package com.atomikos.monitoring;

import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionTimeoutEvent;

/**
 * Latches on to the necessary events in one place in order to (potentially) log
 * the events. Extend me, then
 * {@link com.atomikos.icatch.event.AggregatingEventPublisher#subscribe(EventListener)}
 * an instance of the extended class to the event stream.
 * 
 */

public abstract class OltpMonitor implements EventListener {

	public OltpMonitor() {
	}

	/**
	 * Only heuristic and timeout events reach a subclass. Every other event, including other
	 * transaction events, is dropped here without effect.
	 */
	public void eventOccurred(Event eventIn) {

		if (eventIn instanceof TransactionHeuristicEvent) {
			logTransactionHeuristicEvent((TransactionHeuristicEvent) eventIn);

		} else if (eventIn instanceof TransactionTimeoutEvent) {
			// Tested after the heuristic check, so an event of both types is logged only as
			// heuristic.
			logTransactionTimeoutEvent((TransactionTimeoutEvent) eventIn);
		}
	}

	/**
	 * Log a transaction heuristic event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logTransactionHeuristicEvent(
			TransactionHeuristicEvent eventIn);

	/**
	 * Log a transaction timeout event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logTransactionTimeoutEvent(
			TransactionTimeoutEvent eventIn);

}
