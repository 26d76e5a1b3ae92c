// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class ParticipantCommittingEvent extends ParticipantEvent {

    public ParticipantCommittingEvent(String transactionId, String participantUri) {
        super(transactionId, participantUri);
    }
}
