// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public abstract class ParticipantEvent extends TransactionEvent {

    public final String participantUri;

    public ParticipantEvent(String transactionId, String participantUri) {
        super(transactionId);
        this.participantUri = participantUri;
    }
}
