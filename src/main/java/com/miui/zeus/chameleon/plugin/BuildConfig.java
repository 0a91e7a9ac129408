package com.miui.zeus.chameleon.plugin;

/**
 * As Android's build generates it; this is a development build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
