// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.recovery;

public class LogReadException extends LogException {

    public LogReadException(Throwable cause) {
        super(cause);
    }
}
