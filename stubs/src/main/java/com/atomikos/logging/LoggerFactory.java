// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger createLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
