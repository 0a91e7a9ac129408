package com.miui.zeus.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared executors, and posting to the main thread.
 */
public final class TaskRunner {
    /**
     * Runs its tasks one at a time, in order.
     */
    public static final ExecutorService SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService CACHED_EXECUTOR = Executors.newCachedThreadPool();

    private TaskRunner() {
    }

    public static void runOnMainThread(Runnable runnable) {
        GlobalHolder.getUIHandler().post(runnable);
    }
}
