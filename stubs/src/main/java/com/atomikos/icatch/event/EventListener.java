// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event;

public interface EventListener {

    void eventOccurred(Event event);
}
