package com.miui.zeus.chameleon.common.plugin.api;

public final class JoinerAPIConfig {
    /**
     * The version of the joiner API between the host SDK and this plugin.
     */
    public static final Integer API_VERSION = 1;

    private JoinerAPIConfig() {
    }
}
