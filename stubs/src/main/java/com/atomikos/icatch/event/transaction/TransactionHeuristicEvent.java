// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.transaction;

import com.atomikos.recovery.TxState;

public class TransactionHeuristicEvent extends TransactionEvent {

    public final TxState state;

    public TransactionHeuristicEvent(String transactionId, TxState state) {
        super(transactionId);
        this.state = state;
    }
}
