// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event;

import java.lang.reflect.Field;
import java.util.StringJoiner;

public abstract class Event {

    public final long eventCreationTimestamp = System.currentTimeMillis();

    @Override
    public String toString() {
        StringJoiner fields = new StringJoiner(", ", getClass().getSimpleName() + " [", "]");
        for (Field field : getClass().getFields()) {
            try {
                fields.add(field.getName() + "=" + field.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields.toString();
    }
}
