/*
 * On a preparing event, the listener caches the remote participants of a transaction. On a
 * terminating event, it drops that cache entry and forgets the matching log entries only when the
 * outcome needs no recovery. Abandoned and settled heuristic outcomes drop the cache entry but
 * keep the log entries.
 */
package com.atomikos.logcloud.oltp;

import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.transaction.TransactionAbandonedEvent;
import com.atomikos.icatch.event.transaction.TransactionAbortedEvent;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.icatch.event.transaction.TransactionEvent;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionPreparingEvent;
import com.atomikos.icatch.event.transaction.TransactionReadOnlyEvent;
import com.atomikos.recovery.TxState;
import com.atomikos.remoting.recovery.RemoteParticipantLogEntry;
import com.atomikos.remoting.recovery.RemotingRecoveryLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Track creation and termination of remote transaction branches on the client side, delaying the deletion
 * of related remoting logs when some participant possibly requires recovery i.e. after a heuristic outcome.
 */
public class RemoteParticipantLogEntryCacheEventListener implements EventListener {

	/**
	 * Static and shared by every listener instance; a termination event with cached remotes that
	 * arrives before this is set throws NullPointerException at the forget call.
	 */
	private static RemotingRecoveryLog log;

	public static void setRemotingRecoveryLog(RemotingRecoveryLog instance) {
		log = instance;
	}

	@Override
	public void eventOccurred(Event event) {
		if (event instanceof TransactionEvent) {
			TransactionEvent tEvent = (TransactionEvent) event;
			if (tEvent instanceof TransactionPreparingEvent) {
				TransactionPreparingEvent pEvent = (TransactionPreparingEvent) tEvent;

				String coordinatorId = pEvent.transactionId;
				Set<RemoteParticipantLogEntry> remoteEntries = new HashSet<RemoteParticipantLogEntry>();

				for (String participantUri : pEvent.participantURIs) {
					if (!participantUri.startsWith("xid://")) {
						RemoteParticipantLogEntry rple = new RemoteParticipantLogEntry(coordinatorId, participantUri);
						remoteEntries.add(rple);
					}
				}

				// Empty sets are never stored, so a later termination finds null and does nothing.
				if (!remoteEntries.isEmpty()) {
					RemoteParticipantLogEntryCache.INSTANCE.put(coordinatorId, remoteEntries);
				}
			} else if (tEvent instanceof TransactionAbandonedEvent
				|| tEvent instanceof TransactionCommittedEvent
				|| tEvent instanceof TransactionAbortedEvent
				|| tEvent instanceof TransactionHeuristicEvent
				&& ((TransactionHeuristicEvent) tEvent).state != TxState.IN_DOUBT
				|| tEvent instanceof TransactionReadOnlyEvent) {

				Collection<RemoteParticipantLogEntry> remotes = RemoteParticipantLogEntryCache.INSTANCE.get(tEvent.transactionId);
				if (remotes != null) {
					// Removed whatever the outcome, so a second terminating event for the same ID
					// finds nothing.
					RemoteParticipantLogEntryCache.INSTANCE.remove(tEvent.transactionId);

					if (nothingToRecover(tEvent)) {
						for (RemoteParticipantLogEntry entry : remotes) {
							log.forgetRemoteParticipantLogEntry(entry);
						}
					}
				}
			}
		}
	}

	/**
	 * Abandoned and heuristic outcomes return false here, so their log entries stay for recovery.
	 */
	private boolean nothingToRecover(TransactionEvent tEvent) {
		return tEvent instanceof TransactionCommittedEvent
				|| tEvent instanceof TransactionAbortedEvent
				|| tEvent instanceof TransactionReadOnlyEvent;
	}

}
