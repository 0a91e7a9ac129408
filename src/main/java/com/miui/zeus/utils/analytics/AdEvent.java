package com.miui.zeus.utils.analytics;

import java.util.Locale;

/**
 * The ad events that are tracked. A template names them in lower case.
 */
public enum AdEvent {
    VIEW, IMPRESS, CLICK, CLOSE, VIDEO_CREATE_VIEW, VIDEO_START, VIDEO_Q1, VIDEO_Q2, VIDEO_Q3,
    VIDEO_FINISH, VIDEO_TIMER, VIDEO_FAIL, VIDEO_SHOW_TIME;

    /**
     * The name sent in tracks.
     */
    public String value() {
        return name().toLowerCase(Locale.US);
    }
}
