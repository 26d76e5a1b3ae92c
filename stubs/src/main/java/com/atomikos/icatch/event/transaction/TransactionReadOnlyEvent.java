// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class TransactionReadOnlyEvent extends TransactionDurationEvent {

    public TransactionReadOnlyEvent(String transactionId, long transactionDurationMillis) {
        super(transactionId, transactionDurationMillis);
    }
}
