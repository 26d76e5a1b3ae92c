// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

public class PresumedAbortEvent extends TransactionEvent {

    public PresumedAbortEvent(String transactionId) {
        super(transactionId);
    }
}
