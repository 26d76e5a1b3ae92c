package com.atomikos.monitoring;

import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.transaction.ParticipantAbortingEvent;
import com.atomikos.icatch.event.transaction.ParticipantCommittingEvent;
import com.atomikos.icatch.event.transaction.ParticipantHeuristicEvent;
import com.atomikos.icatch.event.transaction.PresumedAbortEvent;
import com.atomikos.icatch.event.transaction.ReplayCommitEvent;
import com.atomikos.icatch.event.transaction.TransactionPreparingEvent;

/**
 * Log the state changes which correspond to lifecycle of individual transactions.
 */
public abstract class TransactionTraceMonitor implements EventListener {

    /**
     * Forwards only these six per-transaction lifecycle event types to logEvent, unchanged. All
     * other events are dropped.
     */
    public void eventOccurred(Event eventIn) {

        if (   eventIn instanceof ParticipantCommittingEvent
            || eventIn instanceof ParticipantAbortingEvent
            || eventIn instanceof ReplayCommitEvent
            || eventIn instanceof PresumedAbortEvent
            || eventIn instanceof ParticipantHeuristicEvent
            || eventIn instanceof TransactionPreparingEvent)
        {
            // logEvent receives the base Event type, so a subclass must test the concrete type
            // itself to read type-specific fields.
            logEvent(eventIn);
        }
    }

    /**
     * Log participant committing/aborting Events
     * (containing transaction id) and transaction specific heuristic events to allow
     * transaction commit/abort/fail to be traced through the transaction manager.
     * @param eventIn
     */
    protected abstract void logEvent(final Event eventIn);
}
