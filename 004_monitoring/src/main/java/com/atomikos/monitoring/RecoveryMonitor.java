package com.atomikos.monitoring;

import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.recovery.RecoveryEndedEvent;
import com.atomikos.icatch.event.recovery.RecoveryFailedEvent;
import com.atomikos.icatch.event.recovery.RecoveryLeaderElectedEvent;
import com.atomikos.icatch.event.recovery.RecoveryStartedEvent;
import com.atomikos.icatch.event.transaction.ParticipantHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteExpiredEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteFailedEvent;

/**
 * Latches on to the necessary events in one place to (potentially) log the
 * events. Extend me, then
 * {@link com.atomikos.icatch.event.AggregatingEventPublisher#subscribe(EventListener)}
 * an instance of the extended class to the event stream.
 * 
 */
public abstract class RecoveryMonitor implements EventListener {

	/**
	 * Routes each event to exactly one log method: the first matching branch, in this order.
	 * Unmatched events are ignored. The order only matters if one event class is of more than one
	 * of these types.
	 */
	public void eventOccurred(Event eventIn) {

		// Transaction Recovery - log additional detail
		if (eventIn instanceof ParticipantHeuristicEvent) { // Transaction in
															// heuristic hazard
			logParticipantHeuristicEvent((ParticipantHeuristicEvent) eventIn);
		} else if (eventIn instanceof RecoveryFailedEvent) {
			logRecoveryFailedEvent((RecoveryFailedEvent) eventIn);
		} else if (eventIn instanceof RecoveryStartedEvent) {
			logRecoveryStartedEvent((RecoveryStartedEvent) eventIn);
		} else if (eventIn instanceof RecoveryEndedEvent) {
			logRecoveryEndedEvent((RecoveryEndedEvent) eventIn);
		} else if (eventIn instanceof RecoveryLeaderElectedEvent) {
			logRecoveryLeaderElectedEvent((RecoveryLeaderElectedEvent) eventIn);
		} else if (eventIn instanceof TransactionLogWriteFailedEvent) {
			// Transaction log write failures and expirations are dispatched here rather than by
			// OltpMonitor. A subclass of this class is therefore the one that sees them.
			logTransactionLogWriteFailedEvent((TransactionLogWriteFailedEvent) eventIn);
		} else if (eventIn instanceof TransactionLogWriteExpiredEvent) {
			logTransactionLogWriteExpiredEvent((TransactionLogWriteExpiredEvent) eventIn);

		}
	}

	/**
	 * Log the transaction log write expired event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logTransactionLogWriteExpiredEvent(
			TransactionLogWriteExpiredEvent eventIn);

	/**
	 * Log the transaction log write failed event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logTransactionLogWriteFailedEvent(
			TransactionLogWriteFailedEvent eventIn);

	/**
	 * Log the recovery leader elected event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logRecoveryLeaderElectedEvent(
			RecoveryLeaderElectedEvent eventIn);

	/**
	 * Log the recovery ended event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logRecoveryEndedEvent(final RecoveryEndedEvent eventIn);

	/**
	 * Log the recovery started event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logRecoveryStartedEvent(final RecoveryStartedEvent eventIn);

	/**
	 * Log the recovery failed event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logRecoveryFailedEvent(final RecoveryFailedEvent eventIn);

	/**
	 * Log the participant heuristic event.
	 * 
	 * @param eventIn
	 */
	protected abstract void logParticipantHeuristicEvent(
			final ParticipantHeuristicEvent eventIn);

}
