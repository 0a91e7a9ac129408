/*
 * A process-wide static registry from ad key id to host listener, kept in a synchronized map.
 * Adding under a key that is already present replaces that key's listener, and removing drops it.
 */
package com.miui.zeus.chameleon.plugin;

import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAdListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The listeners of the ads, by ad key id.
 */
public final class PluginChameleonNativeAdManagerImpl {
    private static final Map<String, IPluginChameleonNativeAdListener> sListeners =
            Collections.synchronizedMap(new HashMap<String, IPluginChameleonNativeAdListener>());

    private PluginChameleonNativeAdManagerImpl() {
    }

    public static void addPluginChameleonNativeAdListener(String adKeyId, IPluginChameleonNativeAdListener listener) {
        sListeners.put(adKeyId, listener);
    }

    public static void removePluginChameleonNativeAdListener(String adKeyId) {
        sListeners.remove(adKeyId);
    }
}
