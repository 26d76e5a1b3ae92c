// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class TransactionAbortedEvent extends TransactionDurationEvent {

    public TransactionAbortedEvent(String transactionId, long transactionDurationMillis) {
        super(transactionId, transactionDurationMillis);
    }
}
