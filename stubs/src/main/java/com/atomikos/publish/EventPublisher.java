// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.publish;

import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum EventPublisher {

    INSTANCE;

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public void registerEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void publish(Event event) {
        for (EventListener listener : listeners) {
            listener.eventOccurred(event);
        }
    }
}
