// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class TransactionAbandonedEvent extends TransactionEvent {

    public TransactionAbandonedEvent(String transactionId) {
        super(transactionId);
    }
}
