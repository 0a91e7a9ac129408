package com.miui.zeus.utils.network;

/**
 * The networks over which a resource may be downloaded.
 */
public enum AdNetType {
    NETWORK_ALL(0);

    private final int mValue;

    AdNetType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
