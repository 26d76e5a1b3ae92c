// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public abstract class TransactionDurationEvent extends TransactionEvent {

    public final long transactionDurationMillis;

    public TransactionDurationEvent(String transactionId, long transactionDurationMillis) {
        super(transactionId);
        this.transactionDurationMillis = transactionDurationMillis;
    }

    public long getTransactionDurationMillis() {
        return transactionDurationMillis;
    }
}
