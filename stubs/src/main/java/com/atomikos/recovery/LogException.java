// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.recovery;

public class LogException extends Exception {

    public LogException(String message) {
        super(message);
    }

    public LogException(Throwable cause) {
        super(cause);
    }
}
