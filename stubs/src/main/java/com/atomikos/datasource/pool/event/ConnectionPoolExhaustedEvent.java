// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.datasource.pool.event;

public class ConnectionPoolExhaustedEvent extends ConnectionPoolEvent {

    public ConnectionPoolExhaustedEvent(String uniqueResourceName) {
        super(uniqueResourceName);
    }
}
