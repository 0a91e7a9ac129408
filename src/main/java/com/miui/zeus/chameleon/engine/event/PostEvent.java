package com.miui.zeus.chameleon.engine.event;

/**
 * What a posted ViewEventInfo asks for, as bits: the listener's callback, a track, or both.
 */
public enum PostEvent {
    AD_EVENT(1), TRACK(1 << 1);

    private final int mValue;

    PostEvent(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
