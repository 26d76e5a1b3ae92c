// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.recovery;

public class LogWriteException extends LogException {

    public LogWriteException(String message) {
        super(message);
    }

    public LogWriteException(Throwable cause) {
        super(cause);
    }
}
