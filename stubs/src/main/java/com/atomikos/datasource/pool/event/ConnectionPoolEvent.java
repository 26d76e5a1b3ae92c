// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.datasource.pool.event;

import com.atomikos.icatch.event.Event;

public abstract class ConnectionPoolEvent extends Event {

    public final String uniqueResourceName;

    public ConnectionPoolEvent(String uniqueResourceName) {
        this.uniqueResourceName = uniqueResourceName;
    }
}
