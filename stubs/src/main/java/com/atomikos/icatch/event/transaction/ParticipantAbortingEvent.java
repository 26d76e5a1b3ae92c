// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class ParticipantAbortingEvent extends ParticipantEvent {

    public ParticipantAbortingEvent(String transactionId, String participantUri) {
        super(transactionId, participantUri);
    }
}
