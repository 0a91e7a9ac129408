/*
 * Millisecond time constants and an elapsed-time check against the wall clock.
 */
package com.miui.zeus.utils;

public final class TimeUtils {
    public static final int ONE_SECOND_IN_MS = 1000;
    public static final int ONE_MINUTE_IN_MS = 60 * ONE_SECOND_IN_MS;
    public static final long ONE_DAY_IN_MS = 24L * 60 * ONE_MINUTE_IN_MS;

    private TimeUtils() {
    }

    /**
     * True once duration has passed since time.
     */
    public static boolean expired(long time, long duration) {
        // For example, with time 1000 and duration 500, this counts as expired from clock 1500
        // onward.
        return System.currentTimeMillis() - time >= duration;
    }
}
