/*
 * Logs system health statistics at INFO through the configured Strategies format, stamped with the
 * current clock time at the moment of logging.
 */
package com.atomikos.monitoring.logs;

import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;
import com.atomikos.monitoring.Statistics;

public class SystemHealthMonitor extends com.atomikos.monitoring.SystemHealthMonitor {

    private static final Logger LOGGER = LoggerFactory.createLogger(SystemHealthMonitor.class);

    @Override
    protected void logFormattedStatisticsMessage(Statistics statistics) {
        LOGGER.logInfo(Strategies.format(System.currentTimeMillis(), statistics));
    }
}
