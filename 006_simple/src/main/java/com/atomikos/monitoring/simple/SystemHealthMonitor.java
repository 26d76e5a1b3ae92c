/*
 * Turns a Statistics snapshot into a multi-line text report and prints it to standard error.
 * logFormattedStatisticsMessage only hands its argument to createLogMessage, which reads the
 * snapshot's fields and keeps no state of its own.
 */
package com.atomikos.monitoring.simple;

import com.atomikos.monitoring.Statistics;

/**
 * A simple monitoring implementation that prints statistics on StdErr
 * in a formatted way.
 * 
 * THIS SHOULD BE CONSIDERED AN EXAMPLE: REPLACE WITH YOUR OWN PRODUCTION
 * FRAMEWORK.
 * 
 */

public class SystemHealthMonitor extends
		com.atomikos.monitoring.SystemHealthMonitor {

	protected void logFormattedStatisticsMessage(Statistics statistics) {

		// If statistics is null, createLogMessage throws a NullPointerException before anything is
		// printed.
		System.err.println(createLogMessage(statistics));

	}

	/**
	 * Each label is padded with spaces so that the values start in one column; for example, a
	 * percentCommitted of 97 gives "percentCommitted:", then padding, then "97 %". Being
	 * package-private, it returns the text without printing it.
	 */
	String createLogMessage(Statistics statistics) {
		StringBuffer buf = new StringBuffer();
		buf.append("OLTP health stats (truncated to lower digit):").append(
				LINE_SEPARATOR).append(
				"totalEventCountSinceLastPublish:      "
						+ statistics.totalEventCountSinceLastPublish).append(
				LINE_SEPARATOR).append(
				"percentCommitted:                     "
						+ statistics.percentCommitted).append(" %").append(
				LINE_SEPARATOR).append(
				"percentAborted:                       "
						+ statistics.percentAborted).append(" %").append(
				LINE_SEPARATOR).append(
				"percentTimeout:                       "
						+ statistics.percentTimeout).append(
				" % (normally also counted as rollback)").append(LINE_SEPARATOR)
				.append(
						"percentExpiredInDoubt:                "
								+ statistics.percentExpiredInDoubt).append(" %")
				.append(LINE_SEPARATOR).append(
						"percentHeuristic:                     "
								+ statistics.percentHeuristic).append(" %")
				.append(LINE_SEPARATOR).append(
						"commitsPerSecond:                     "
								+ statistics.commitsPerSecond).append(
						LINE_SEPARATOR).append(
						"averageTransactionDurationMillis:     "
								+ statistics.averageTransactionDurationMillis)
				.append(LINE_SEPARATOR).append(
						"maxTransactionDurationMillis:         "
								+ statistics.maxTransactionDurationMillis)
				.append(LINE_SEPARATOR).append(
						"averageTimeoutDurationMillis:         "
								+ statistics.averageTimeoutDurationMillis)
				.append(LINE_SEPARATOR).append(
						"maxTimeoutDurationMillis:             "
								+ statistics.maxTimeoutDurationMillis);

		// LINE_SEPARATOR is added only between entries, so the text has no trailing line break,
		// and println adds the final one.
		return buf.toString();
	}

}
