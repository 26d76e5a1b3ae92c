/*
 * Reports recovery start, end, failure and leader election, participant heuristics and expired or
 * failed transaction log writes by overriding the base recovery monitor's hooks. Every handler
 * writes the event's string form to standard error and keeps no state, so the hooks can run in any
 * order.
 */
package com.atomikos.monitoring.simple;

import com.atomikos.icatch.event.recovery.RecoveryEndedEvent;
import com.atomikos.icatch.event.recovery.RecoveryFailedEvent;
import com.atomikos.icatch.event.recovery.RecoveryLeaderElectedEvent;
import com.atomikos.icatch.event.recovery.RecoveryStartedEvent;
import com.atomikos.icatch.event.transaction.ParticipantHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteExpiredEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteFailedEvent;

/**
 * A simple monitor that prints on StdErr. THIS SHOULD BE CONSIDERED AN EXAMPLE
 * AND REPLACED IN PRODUCTION SYSTEMS.
 *  
 */

public class RecoveryMonitor extends com.atomikos.monitoring.RecoveryMonitor{

	/**
	 * Output goes through println(Object), so it is whatever the event's toString yields, and a
	 * null event prints as the text null rather than throwing.
	 */
	protected void logParticipantHeuristicEvent(
			ParticipantHeuristicEvent event) {
		System.err.println(event);
	}
	protected void logRecoveryFailedEvent (RecoveryFailedEvent event) {
		System.err.println (event);
	}

	protected void logRecoveryStartedEvent(
			RecoveryStartedEvent event) {
		System.err.println(event);
	}

	protected void logRecoveryEndedEvent(
			RecoveryEndedEvent event) {
		System.err.println(event);
	}

	protected void logRecoveryLeaderElectedEvent(
			RecoveryLeaderElectedEvent event) {
		System.err.println(event);
	}

	/**
	 * Expired and failed log writes are printed the same way, so only each event's own text tells
	 * them apart.
	 */
	protected void logTransactionLogWriteExpiredEvent(
			TransactionLogWriteExpiredEvent event) {
		System.err.println(event);
	}

	protected void logTransactionLogWriteFailedEvent(
			TransactionLogWriteFailedEvent event) {
		System.err.println(event);
	}

}
