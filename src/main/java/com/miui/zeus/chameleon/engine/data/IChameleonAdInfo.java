/*
 * The ad data is read-only except for one mutable slot, the drawable cache. The engine sets that
 * slot before rendering, so that SRC properties load their images through it.
 */
package com.miui.zeus.chameleon.engine.data;

import com.miui.zeus.utils.analytics.AdEvent;

import org.json.JSONObject;

import java.util.Set;

/**
 * An ad that the engine renders.
 */
public interface IChameleonAdInfo {
    String getAdKeyId();

    String getTagId();

    String getDefaultPicUrl();

    String getPassback();

    JSONObject getAdInfo();

    /**
     * The template's root view node.
     */
    JSONObject getLayout();

    Set<String> getThirdMonitorUrlsByAdEvent(AdEvent adEvent);

    <T> T getInfoFromExtra(String key, T defaultValue, Class<T> type);

    IDrawableCache getDrawableCache();

    void setDrawableCache(IDrawableCache drawableCache);
}
