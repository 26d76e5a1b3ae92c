/*
 * Walks one PrintingService through a confirmed try, a cancelled try, a try left to time out after
 * its thread suspends and resumes it, a try whose cancel throws, and a recovery pass. The manager
 * keeps unfinished tries in a map from tid to service and each thread's current tid in a
 * ThreadLocal. A daemon timer cancels tries still unfinished when their timeout runs out.
 */
package examples;

import com.atomikos.tcc.TccException;
import com.atomikos.tcc.TccService;
import com.atomikos.tcc.TccServiceManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 009: a participant's Try-Confirm/Cancel round trips through a TccServiceManager.
 */
public class TccExample {

    /**
     * Stand-in for the TCC transaction manager, a host that implements TccServiceManager: it keeps
     * each registered try with its service and cancels it once its timeout has passed.
     */
    static class StandInTccServiceManager implements TccServiceManager {

        /**
         * Entries leave only through completed or failed, so the keys are the tries still
         * unfinished.
         */
        private final Map<String, TccService> pending = new ConcurrentHashMap<>();
        private final Set<TccService> recoverable = ConcurrentHashMap.newKeySet();
        /**
         * Set by register and resume, cleared by suspend, and seen only by the calling thread.
         */
        private final ThreadLocal<String> current = new ThreadLocal<>();
        private final AtomicInteger ids = new AtomicInteger();
        /**
         * A daemon thread, so timeouts still scheduled when main returns do not keep the JVM
         * running.
         */
        private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });

        public String register(TccService tccService, long timeout) {
            // Ids count from 1: the first try is tcc-1, the next tcc-2.
            String tid = "tcc-" + ids.incrementAndGet();
            pending.put(tid, tccService);
            current.set(tid);
            // The pending check leaves alone a try already confirmed or cancelled before its
            // timeout.
            timer.schedule(() -> {
                if (pending.containsKey(tid)) {
                    System.out.println("manager: " + tid + " timed out");
                    failed(tid);
                }
            }, timeout, TimeUnit.MILLISECONDS);
            return tid;
        }

        public void completed(String tid) {
            // Removing before the callback means a timeout task that runs later finds the tid
            // gone.
            TccService service = pending.remove(tid);
            try {
                service.confirm(tid);
            } catch (Exception e) {
                // Failures are printed, not rethrown, so the caller carries on.
                System.out.println("manager: confirm of " + tid + " failed: " + e);
            }
        }

        public void failed(String tid) {
            TccService service = pending.remove(tid);
            try {
                service.cancel(tid);
            } catch (Exception e) {
                System.out.println("manager: cancel of " + tid + " failed: " + e);
            }
        }

        public void suspend(String tid) {
            current.remove();
        }

        public void resume(String tid) {
            current.set(tid);
        }

        String currentTransaction() {
            return current.get();
        }

        public void registerForRecovery(TccService tccService) {
            recoverable.add(tccService);
        }

        public void deregisterForRecovery(TccService tccService) {
            recoverable.remove(tccService);
        }

        /**
         * A recovery pass: asks each registered service about every unfinished try and cancels
         * those it owns.
         */
        void recover() {
            for (TccService service : recoverable) {
                // ConcurrentHashMap's key set tolerates failed() removing entries during this loop
                // without a ConcurrentModificationException.
                for (String tid : pending.keySet()) {
                    // Only tries the service claims are cancelled; in main, tcc-5, registered by
                    // another PrintingService, stays pending while tcc-6 is cancelled.
                    if (service.recover(tid)) {
                        System.out.println("manager: recovering " + tid);
                        failed(tid);
                    }
                }
            }
        }
    }

    /** A participant that prints each callback; its cancel throws for the tries it is told to. */
    static class PrintingService implements TccService {

        final Set<String> tried = ConcurrentHashMap.newKeySet();
        final Set<String> failingCancels = ConcurrentHashMap.newKeySet();

        public void confirm(String tid) {
            System.out.println("participant: confirm " + tid);
        }

        public void cancel(String tid) throws TccException {
            System.out.println("participant: cancel " + tid);
            if (failingCancels.contains(tid)) {
                throw new TccException("cannot undo the try of " + tid);
            }
        }

        /**
         * Claims a tid only if doTry on this instance recorded it.
         */
        public boolean recover(String tid) {
            System.out.println("participant: recover " + tid + " -> " + tried.contains(tid));
            return tried.contains(tid);
        }

        String doTry(TccServiceManager manager, long timeout) {
            // The tid comes from the manager, so it is known only after registering.
            String tid = manager.register(this, timeout);
            tried.add(tid);
            System.out.println("participant: try " + tid);
            return tid;
        }
    }

    public static void main(String[] args) throws Exception {
        StandInTccServiceManager manager = new StandInTccServiceManager();
        PrintingService service = new PrintingService();

        // tcc-1 is confirmed and tcc-2 cancelled at once, each removed from pending before its 10
        // s timeout.
        manager.completed(service.doTry(manager, 10_000));
        manager.failed(service.doTry(manager, 10_000));

        String suspended = service.doTry(manager, 200);
        manager.suspend(suspended);
        System.out.println("after suspend the thread holds " + manager.currentTransaction());
        manager.resume(suspended);
        System.out.println("after resume the thread holds " + manager.currentTransaction());
        // Sleeping 500 ms, past the 200 ms timeout, lets the timer cancel tcc-3 before main goes
        // on.
        Thread.sleep(500);

        String failingCancel = service.doTry(manager, 10_000);
        service.failingCancels.add(failingCancel);
        // tcc-4's cancel prints and then throws, and the manager prints the failure.
        manager.failed(failingCancel);

        // A try the recovered service did not make, so the pass below leaves it pending.
        manager.register(new PrintingService(), 10_000);
        service.doTry(manager, 10_000);
        manager.registerForRecovery(service);
        manager.recover();
        manager.deregisterForRecovery(service);
        System.out.println("after deregisterForRecovery a pass asks no one:");
        // With no service registered for recovery, this pass prints nothing.
        manager.recover();
    }
}
