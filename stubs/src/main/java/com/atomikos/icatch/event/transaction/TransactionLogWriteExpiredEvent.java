// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class TransactionLogWriteExpiredEvent extends TransactionEvent {

    public final long remainingMillis;

    public TransactionLogWriteExpiredEvent(String transactionId, long remainingMillis) {
        super(transactionId);
        this.remainingMillis = remainingMillis;
    }
}
