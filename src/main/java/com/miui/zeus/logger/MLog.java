/*
 * Thin static forwarders to android.util.Log that pass the same tag, message and throwable through
 * one class, without filtering or formatting anything.
 */
package com.miui.zeus.logger;

import android.util.Log;

/**
 * Logging over android.util.Log.
 */
public final class MLog {
    private MLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
