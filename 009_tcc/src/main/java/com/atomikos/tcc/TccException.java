/*
 * Checked exception that TccService confirm and cancel may throw, optionally carrying a reason
 * message.
 */
package com.atomikos.tcc;

public class TccException extends Exception {


    public TccException() {

    }

    public TccException(String reason) {
        super(reason);
    }

}
