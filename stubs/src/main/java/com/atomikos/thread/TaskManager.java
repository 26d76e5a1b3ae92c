// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum TaskManager {

    SINGLETON;

    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    public void executeTask(Runnable task) {
        executor.execute(task);
    }
}
