// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch;

public class SysException extends RuntimeException {

    public SysException(String message) {
        super(message);
    }

    public SysException(String message, Throwable cause) {
        super(message, cause);
    }
}
