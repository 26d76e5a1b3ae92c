// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

import com.atomikos.icatch.event.Event;

public abstract class TransactionEvent extends Event {

    public final String transactionId;

    public TransactionEvent(String transactionId) {
        this.transactionId = transactionId;
    }
}
