/*
 * Process-wide holder for the application context that the host sets, and for handlers created
 * lazily on first request under the class lock. The context must be set before anything reads it.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Holds the application context that the host sets, and the handlers of the main thread and of
 * one background thread.
 */
public final class GlobalHolder {
    /**
     * volatile, so a context set on one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile Context sApplicationContext;
    private static Handler sUIHandler;
    private static Handler sBackgroundHandler;

    private GlobalHolder() {
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }

    public static synchronized Handler getUIHandler() {
        if (sUIHandler == null) {
            sUIHandler = new Handler(Looper.getMainLooper());
        }
        return sUIHandler;
    }

    public static synchronized Handler getBackgroundHandler() {
        // A dead background thread is replaced by a new one instead of handing back a handler
        // whose looper no longer runs.
        if (sBackgroundHandler == null || !sBackgroundHandler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("zeus-background");
            thread.start();
            sBackgroundHandler = new Handler(thread.getLooper());
        }
        return sBackgroundHandler;
    }
}
