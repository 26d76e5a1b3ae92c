// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.recovery;

public interface OltpLogFactory {

    OltpLog createOltpLog();
}
