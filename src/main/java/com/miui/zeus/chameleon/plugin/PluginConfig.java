/*
 * A static holder that the host writes and the plug-in reads. The fields are volatile, so a value
 * set on one thread is seen by reads on any other.
 */
package com.miui.zeus.chameleon.plugin;

/**
 * The host SDK's version and joiner API version, "" until the host sets them.
 */
public final class PluginConfig {
    private static volatile String sSdkVersion = "";
    private static volatile String sSdkJoinerApiVersion = "";

    private PluginConfig() {
    }

    public static String getSdkVersion() {
        return sSdkVersion;
    }

    public static void setSdkVersion(String sdkVersion) {
        sSdkVersion = sdkVersion;
    }

    public static String getSdkJoinerApiVersion() {
        return sSdkJoinerApiVersion;
    }

    public static void setSdkJoinerApiVersion(String sdkJoinerApiVersion) {
        sSdkJoinerApiVersion = sdkJoinerApiVersion;
    }
}
