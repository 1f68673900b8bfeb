/*
 * One process-wide pool of three threads. A fourth task waits in the pool's unbounded queue, and
 * no method ever shuts the pool down.
 */
package com.zalbetix.sdk.pay;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads for the SDK's long-running tasks (order polling).
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void addExecuteTask(Runnable task) {
        executor.execute(task);
    }
}
