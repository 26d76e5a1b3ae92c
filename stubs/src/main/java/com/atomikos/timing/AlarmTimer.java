// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.timing;

public interface AlarmTimer extends Runnable {

    void addAlarmTimerListener(AlarmTimerListener listener);
}
