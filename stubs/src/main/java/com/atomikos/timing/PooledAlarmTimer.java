// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.timing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Run on a thread of its own, this calls its listeners every interval until the thread is interrupted.
 */
public class PooledAlarmTimer implements AlarmTimer {

    private final long intervalMillis;
    private final List<AlarmTimerListener> listeners = new CopyOnWriteArrayList<>();

    public PooledAlarmTimer(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    @Override
    public void addAlarmTimerListener(AlarmTimerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(intervalMillis);
                for (AlarmTimerListener listener : listeners) {
                    listener.alarm(this);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
