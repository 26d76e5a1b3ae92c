/*
 * Immutable snapshot of one reporting window; SystemHealthMonitor fills it under its exclusive
 * lock, passes it to logFormattedStatisticsMessage, then resets its counters, so values cover only
 * the interval since the previous publish.
 */
package com.atomikos.monitoring;

public class Statistics {

    /**
     * Sum of aborted, committed, read-only, timeout, heuristic and expired in-doubt events, and
     * the denominator of each percentage.
     */
    public final long totalEventCountSinceLastPublish;
    /**
     * Ranges 0 to 100 and includes read-only, e.g. 3 commits plus 1 read-only of 8 events gives
     * 50.
     */
    public final float percentCommitted;
    public final float percentAborted;
    public final float percentTimeout;
    public final float percentExpiredInDoubt;
    public final float percentHeuristic;

    /**
     * Reported commits over interval seconds, e.g. 120 in 60 gives 2.0.
     */
    public final float commitsPerSecond;

    /**
     * Integer division; 0 when no commits.
     */
    public final long averageTransactionDurationMillis;
    public final long maxTransactionDurationMillis;
    public final long averageTimeoutDurationMillis;
    public final long maxTimeoutDurationMillis;

    /**
     * Includes read-only transactions.
     */
    public final long committedCount;
    public final long abortedCount;
    public final long timeoutCount;
    public final long expiredInDoubtCount;
    public final long heuristicCount;

    public Statistics(long totalEventCountSinceLastPublish, float percentCommitted, float percentAborted, float percentTimeout, float percentExpiredInDoubt, float percentHeuristic, float commitsPerSecond,
                        long averageTransactionDurationMillis, long maxTransactionDurationMillis, long averageTimeoutDurationMillis, long maxTimeoutDurationMillis,
                        long committedCount, long abortedCount, long timeoutCount, long expiredInDoubtCount, long heuristicCount) {
        this.totalEventCountSinceLastPublish = totalEventCountSinceLastPublish;
        this.percentCommitted = percentCommitted;
        this.percentAborted = percentAborted;
        this.percentTimeout = percentTimeout;
        this.percentExpiredInDoubt = percentExpiredInDoubt;
        this.percentHeuristic = percentHeuristic;
        this.commitsPerSecond = commitsPerSecond;
        this.averageTransactionDurationMillis = averageTransactionDurationMillis;
        this.maxTransactionDurationMillis = maxTransactionDurationMillis;
        this.averageTimeoutDurationMillis = averageTimeoutDurationMillis;
        this.maxTimeoutDurationMillis = maxTimeoutDurationMillis;
        this.committedCount = committedCount;
        this.abortedCount = abortedCount;
        this.timeoutCount = timeoutCount;
        this.expiredInDoubtCount = expiredInDoubtCount;
        this.heuristicCount = heuristicCount;
    }
}
