// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.logging;

import java.util.logging.Level;

/**
 * Hands every message on to java.util.logging: trace is FINEST, debug FINE, fatal SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public void logTrace(String message) {
        delegate.log(Level.FINEST, message);
    }

    public void logTrace(String message, Throwable error) {
        delegate.log(Level.FINEST, message, error);
    }

    public void logDebug(String message) {
        delegate.log(Level.FINE, message);
    }

    public void logInfo(String message) {
        delegate.log(Level.INFO, message);
    }

    public void logWarning(String message) {
        delegate.log(Level.WARNING, message);
    }

    public void logWarning(String message, Throwable error) {
        delegate.log(Level.WARNING, message, error);
    }

    public void logFatal(String message) {
        delegate.log(Level.SEVERE, message);
    }
}
