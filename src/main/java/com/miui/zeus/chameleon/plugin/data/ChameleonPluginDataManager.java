/*
 * Keeps parsed native ad infos in one static synchronized map keyed by key id, for callers on any
 * thread to add, look up, test and drop. Each call locks the map alone, so a has-check followed by
 * a get is not atomic.
 */
package com.miui.zeus.chameleon.plugin.data;

import com.miui.zeus.chameleon.engine.data.IChameleonAdInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The parsed ads, by key id. Safe to use from any thread.
 */
public final class ChameleonPluginDataManager {
    private static final Map<String, ChameleonNativeAdInfo> sAdInfos =
            Collections.synchronizedMap(new HashMap<String, ChameleonNativeAdInfo>());

    private ChameleonPluginDataManager() {
    }

    public static void addChameleonAdInfo(String keyId, ChameleonNativeAdInfo adInfo) {
        // A second add with the same key id replaces the earlier info.
        sAdInfos.put(keyId, adInfo);
    }

    public static IChameleonAdInfo getChameleonAdInfo(String keyId) {
        return sAdInfos.get(keyId);
    }

    public static boolean hasChameleonNativeAdInfo(String keyId) {
        return sAdInfos.containsKey(keyId);
    }

    public static void removeChameleonAdInfo(String keyId) {
        sAdInfos.remove(keyId);
    }
}
