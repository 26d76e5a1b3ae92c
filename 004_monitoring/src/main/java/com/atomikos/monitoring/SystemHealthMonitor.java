package com.atomikos.monitoring;

import com.atomikos.icatch.config.Configuration;
import com.atomikos.icatch.event.Event;
import com.atomikos.icatch.event.EventListener;
import com.atomikos.icatch.event.transaction.TransactionAbortedEvent;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.icatch.event.transaction.TransactionDurationEvent;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionReadOnlyEvent;
import com.atomikos.icatch.event.transaction.TransactionTimeoutEvent;
import com.atomikos.recovery.TxState;
import com.atomikos.thread.TaskManager;
import com.atomikos.timing.AlarmTimer;
import com.atomikos.timing.PooledAlarmTimer;

import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Concrete implementations include library user's ability to direct transaction
 * statistics and summaries to logging frameworks for health monitoring.
 * THREAD SAFETY - See {@link #eventOccurred(Event)} for details.
 */
public abstract class SystemHealthMonitor implements EventListener
{
    protected final static String LINE_SEPARATOR = System.lineSeparator();

    private final LongAdder abortCountSinceLastPublish = new LongAdder();
    private final LongAdder commitCountSinceLastPublish = new LongAdder();
    private final LongAdder readOnlyCountSinceLastPublish = new LongAdder();
    private final LongAdder timeoutCountSinceLastPublish = new LongAdder();
    private final LongAdder heuristicCountSinceLastPublish = new LongAdder();
    private final LongAdder expiredInDoubtCountSinceLastPublish = new LongAdder();

    private final LongAdder successfulTransactionDurationSinceLastPublish = new LongAdder();
    private final LongAdder timeoutDurationSinceLastPublish = new LongAdder();
    private long maxTransactionDurationSinceLastPublish = 0L;    //  Multi writers with 1 reader.  writers hold this monitor's lock
    private long maxTimeoutDurationSinceLastPublish = 0L;        //  Multi writers with 1 reader.  writers hold this monitor's lock

    /**
     * Event updates in {@link #eventOccurred(Event)} take the shared lock while the timer's
     * {@link #logStatistics()} takes the exclusive lock, so publishing and resetting the statistics
     * never overlaps with event updates.
     *
     * @see #logStatistics()
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);  //  TODO is NON-FAIR OK ?
    private final ReentrantReadWriteLock.ReadLock sharedLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock exclusiveLock = lock.writeLock();


    /**
     * Read during field initialisation, before the constructor body runs. It sets both the timer
     * interval and the divisor for commits per second.
     */
    private long secondsBetweenResets = Configuration.getConfigProperties().getAsLong("com.atomikos.monitoring.interval_seconds");

    /**
     * Starts the timer that reports {@link Statistics} via {@link #logFormattedStatisticsMessage} and then
     * resets the statistics data. The interval is read from the configuration and falls back to 60 seconds
     * when lower than 1.
     */
    public SystemHealthMonitor()
    {
    	// Keeps the commits-per-second divisor and the timer interval positive. A configured 0 or
    	// -5 becomes 60.
    	if (secondsBetweenResets < 1){
    		System.err.println("com.atomikos.monitoring.interval_seconds cannot be lower than 1 - resetting to 60...");
    		secondsBetweenResets = 60;
    	}
        // Each instance starts its own timer on TaskManager. The returned timer is not kept.
        startTimer();
    }

    /**
     * Reads statistics from individual events. This method is thread safe and does not overlap with the
     * Alarm timer calling {@link #logStatistics()}.
     */

    public void eventOccurred(Event eventIn)
    {
        //  In order to coordinate event updates with the timer publishing periodic statistic updates, the
        //  event updates are set to sharedLock status while the timer is set to exclusive lock, preventing
        //  event updates from running while periodic publishing takes place.
        sharedLock.lock();

        try
        {
            // Only the first matching type is counted. Other events take and release the shared
            // lock and change nothing.
            if (eventIn instanceof TransactionAbortedEvent)
            {
                abortCountSinceLastPublish.increment();
            }
            else if (eventIn instanceof TransactionCommittedEvent)
            {
                commitCountSinceLastPublish.increment();
                // Committed and read-only transactions share one duration sum and one maximum.
                // This is why the average divides by commit plus read-only count.
                updateDurationStatistics(eventIn);
            }
            else if (eventIn instanceof TransactionReadOnlyEvent)
            {
                readOnlyCountSinceLastPublish.increment();
                updateDurationStatistics(eventIn);
            }
            else if (eventIn instanceof TransactionTimeoutEvent)
            {
                    timeoutCountSinceLastPublish.increment();
                    // Timeout durations are kept apart so they do not skew the
                    // successful-transaction average. Aborts record no duration.
                    updateTimeoutDurationStatistics(eventIn);
            }
            else if (eventIn instanceof TransactionHeuristicEvent)
            {
                final TransactionHeuristicEvent hEvent = (TransactionHeuristicEvent) eventIn;
                // A heuristic state counts as heuristic and IN_DOUBT counts as expired in doubt.
                // Any other state is not counted and does not enter the total.
                if (hEvent.state.isHeuristic())
                {
                    heuristicCountSinceLastPublish.increment();
                }
                else if (hEvent.state == TxState.IN_DOUBT)
                {
                    expiredInDoubtCountSinceLastPublish.increment();
                }
            }
        }
        finally
        {
            sharedLock.unlock();
        }
    }

    private synchronized void updateTimeoutDurationStatistics(Event eventIn)
    {
        // Assumes the event is a TransactionDurationEvent. Otherwise the cast throws
        // ClassCastException while the shared lock is held, and the finally block releases it.
        final long duration = ((TransactionDurationEvent)eventIn).getTransactionDurationMillis();
        timeoutDurationSinceLastPublish.add(duration);
        if (duration > maxTimeoutDurationSinceLastPublish)
        {
            maxTimeoutDurationSinceLastPublish = duration;
        }
    }

    private synchronized void updateDurationStatistics(Event eventIn)
    {
        final long duration = ((TransactionDurationEvent)eventIn).getTransactionDurationMillis();

        successfulTransactionDurationSinceLastPublish.add(duration);

        // The maximum restarts at 0 each window, so a window without durations reports 0.
        if (duration > maxTransactionDurationSinceLastPublish)
        {
            maxTransactionDurationSinceLastPublish = duration;
        }
    }

    private AlarmTimer startTimer()
    {
        // Converts seconds to milliseconds in long arithmetic, e.g. 60 becomes 60000.
        final AlarmTimer ret = new PooledAlarmTimer(secondsBetweenResets * 1000L);

        ret.addAlarmTimerListener(timer -> logStatistics());

        TaskManager.SINGLETON.executeTask(ret);
        return ret;
    }

    /**
     * Thread safe statistic reading and publish to log via a {@link Statistics} object.
     */

    private void logStatistics()
    {
        // Waits for in-flight event updates to finish and blocks new ones. Reading, logging and
        // resetting therefore see one consistent window, and no event falls between the read and
        // the reset.
        exclusiveLock.lock();

        try
        {
            final float commitPercentage = getReportedCommitPercentage();

            final long committedCount = getReportedCommitCount();

            final long averageDuration = calculateAverageSuccessfulTransactionDurationMillis();
            final long averageTimeoutDurationMillis = calculateAverageTimeoutDurationMillis();

            final Statistics statistics = new Statistics(getTotalEventCountSinceLastPublish(),
                    commitPercentage, getPercentAborted(), getPercentTimeout(), getPercentExpiredInDoubt(), getPercentHeuristic(),
                    getReportedCommitsPerSecond(), averageDuration, maxTransactionDurationSinceLastPublish,
                    averageTimeoutDurationMillis, maxTimeoutDurationSinceLastPublish,
                    committedCount, abortCountSinceLastPublish.longValue(), timeoutCountSinceLastPublish.longValue(),
                    expiredInDoubtCountSinceLastPublish.longValue(), heuristicCountSinceLastPublish.longValue());

            logFormattedStatisticsMessage(statistics);

            // Runs only after logFormattedStatisticsMessage returns. If that method throws, the
            // reset is skipped and the counts carry into the next window.
            resetStatistics();
        }
        finally
        {
            exclusiveLock.unlock();
        }
    }

    private long calculateAverageSuccessfulTransactionDurationMillis()
    {
        long ret = 0L;

        final long successCount = getReportedCommitCount();

        if (successCount > 0)
        {
            // Integer division truncates, e.g. 250 ms over 3 transactions gives 83.
            ret = successfulTransactionDurationSinceLastPublish.longValue() / successCount;
        }

        return ret;
    }

    private long calculateAverageTimeoutDurationMillis()
    {
        long ret = 0L;

        final long timeoutCount = getTimeoutCount();

        if (timeoutCount > 0)
        {
            ret = timeoutDurationSinceLastPublish.longValue() / timeoutCount;
        }

        return ret;
    }

    private long getTimeoutCount()
    {
        return timeoutCountSinceLastPublish.longValue();
    }

    /**
     * Denominator for every percentage. Each event counted here is counted in exactly one of the
     * six counters.
     */
    private long getTotalEventCountSinceLastPublish()
    {
        long ret = 0L;

        ret += abortCountSinceLastPublish.longValue();
        ret += commitCountSinceLastPublish.longValue();
        ret += readOnlyCountSinceLastPublish.longValue();
        ret += timeoutCountSinceLastPublish.longValue();
        ret += heuristicCountSinceLastPublish.longValue();
        ret += expiredInDoubtCountSinceLastPublish.longValue();

        return ret;
    }


    /**
     * Provides all commits in the reporting window regardless of the payload (non-payload transactions excluded).
     * Reported commits represent all transaction commit events because any events which have previously called
     * {@link com.atomikos.icatch.event.transaction.TransactionAbortedEvent}
     * {@link com.atomikos.icatch.event.transaction.TransactionTimeoutEvent}
     * or
     * {@link com.atomikos.icatch.event.transaction.TransactionHeuristicEvent}
     * have already been removed from this count.
     *
     * @return The commits per second in the monitoring reporting window.
     */
    protected float getReportedCommitsPerSecond()
    {
        // For example, 120 reported commits over a 60-second window gives 2.0.
        return (float) getReportedCommitCount() / secondsBetweenResets;
    }

    /**
     * Provides all commits in the reporting window regardless of the payload (non-payload transactions excluded).
     * Reported commits represent all transaction commit events because any events which have previously called
     * {@link com.atomikos.icatch.event.transaction.TransactionAbortedEvent}
     * {@link com.atomikos.icatch.event.transaction.TransactionTimeoutEvent}
     * or
     * {@link com.atomikos.icatch.event.transaction.TransactionHeuristicEvent}
     * have already been removed from this count.
     *
     * @return The definition of Commits provided for reporting.
     */
    protected long getReportedCommitCount()
    {
        return commitCountSinceLastPublish.longValue() + readOnlyCountSinceLastPublish.longValue();
    }

    protected float getReportedCommitPercentage()
    {
        // For example, 6 commits, 2 read-only and 2 aborts out of 10 events give 60 + 20 = 80.
        return getPercentCommitted() + getPercentReadOnly();
    }

    /**
     * A reference to the result of the calculation between reporting window counters as an indicator of performance and
     * capacity.
     * @param statistics
     */
    protected abstract void logFormattedStatisticsMessage(Statistics statistics);

    /**
     * Call only while holding the exclusive lock. Otherwise increments made during the reset can
     * be lost or only partly cleared.
     */
    void resetStatistics()
    {
        commitCountSinceLastPublish.reset();
        abortCountSinceLastPublish.reset();
        readOnlyCountSinceLastPublish.reset();
        timeoutCountSinceLastPublish.reset();
        heuristicCountSinceLastPublish.reset();
        expiredInDoubtCountSinceLastPublish.reset();

        successfulTransactionDurationSinceLastPublish.reset();
        timeoutDurationSinceLastPublish.reset();

        maxTransactionDurationSinceLastPublish = 0L;
        maxTimeoutDurationSinceLastPublish = 0L;
    }

    /**
     * These getters read the live counters, not a snapshot. They are consistent only under the
     * exclusive lock.
     */
    float getPercentCommitted()
    {
        return calculatePercentageOfInstances(commitCountSinceLastPublish);
    }

    private float calculatePercentageOfInstances(LongAdder count)
    {
        float ret = 0F;

        final long countValue = count.longValue();

        if (countValue > 0)
        {
            // countValue > 0 ensures the total is at least countValue, so there is no division by
            // zero. The multiplication is done in long before the float division, e.g. 3 of 8
            // gives 37.5.
            ret = (float) (countValue * 100) / getTotalEventCountSinceLastPublish();
        }
        return ret;
    }

    float getPercentExpiredInDoubt()
    {
        return calculatePercentageOfInstances(expiredInDoubtCountSinceLastPublish);
    }

    float getPercentAborted()
    {
        return calculatePercentageOfInstances(abortCountSinceLastPublish);
    }

    float getPercentReadOnly()
    {
        return calculatePercentageOfInstances(readOnlyCountSinceLastPublish);
    }

    float getPercentTimeout()
    {
        return calculatePercentageOfInstances(timeoutCountSinceLastPublish);
    }

    float getPercentHeuristic()
    {
        return calculatePercentageOfInstances(heuristicCountSinceLastPublish);
    }
}
