// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.event.recovery;

import com.atomikos.icatch.event.Event;

public class RecoveryStartedEvent extends Event {
}
