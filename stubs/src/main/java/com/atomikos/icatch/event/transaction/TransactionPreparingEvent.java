// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

import java.util.Collection;

public class TransactionPreparingEvent extends TransactionEvent {

    public final Collection<String> participantURIs;

    public TransactionPreparingEvent(String transactionId, Collection<String> participantURIs) {
        super(transactionId);
        this.participantURIs = participantURIs;
    }
}
