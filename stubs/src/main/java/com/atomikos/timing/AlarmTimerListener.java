// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.timing;

public interface AlarmTimerListener {

    void alarm(AlarmTimer timer);
}
