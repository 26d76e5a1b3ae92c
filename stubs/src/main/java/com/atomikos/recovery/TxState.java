// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.recovery;

import java.util.Arrays;

public enum TxState {

    IN_DOUBT(false), COMMITTING(false), ABORTING(false), HEUR_MIXED(true);

    private final boolean heuristic;

    TxState(boolean heuristic) {
        this.heuristic = heuristic;
    }

    public boolean isHeuristic() {
        return heuristic;
    }

    public boolean isOneOf(TxState... states) {
        return Arrays.asList(states).contains(this);
    }
}
