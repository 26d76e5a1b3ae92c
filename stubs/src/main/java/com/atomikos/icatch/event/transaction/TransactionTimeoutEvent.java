// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class TransactionTimeoutEvent extends TransactionDurationEvent {

    public TransactionTimeoutEvent(String transactionId, long transactionDurationMillis) {
        super(transactionId, transactionDurationMillis);
    }
}
