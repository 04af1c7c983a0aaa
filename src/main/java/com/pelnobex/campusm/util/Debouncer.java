/*
 * Runs, for each key, only the latest task scheduled within its delay, because a new debounce call
 * cancels the pending future for the same key. A single scheduler thread counts down the delays.
 * Each task that fires runs on its own new thread, so slow work does not hold up other keys.
 */
package com.pelnobex.campusm.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A debouncer implementation: for each key only the most recently scheduled
 * task runs, once its delay has passed without a newer one for the same key.
 *
 */
public class Debouncer {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentHashMap<Object, Future<?>> pendingTasks = new ConcurrentHashMap<>();

    public void debounce(Object key, Runnable runnable, long delay, TimeUnit unit) {
        Runnable r = new Runnable() {
            
            @Override
            public void run() {
                try {
                    // On a separate thread the task keeps running even if a later call cancels
                    // this future with interruption. The finally block clears the key even when
                    // starting the thread throws.
                    Thread t = new Thread(runnable);
                    t.start();
                } finally {
                    pendingTasks.remove(key);
                }
            }
        };
        // put returns the future previously stored for this key, and that future is cancelled only
        // after the new one is registered.
        Future<?> prev = pendingTasks.put(key, scheduler.schedule(r ,delay, unit));
        if (prev != null) {
            prev.cancel(true);
        }
    }

    /**
     * shutdownNow drops pending tasks, while tasks already started on their own threads keep
     * running. Any debounce call after this is rejected by the scheduler with
     * RejectedExecutionException.
     */
    public void shutdown() {
        scheduler.shutdownNow();
    }
}
