/*
 * Holds one parsed ad and is fixed at construction, except for the drawable cache, which the
 * engine sets at render time. getPassback and getLayout read the template JSON using the key names
 * in ChameleonPluginDataParser. The other getters return the fields as given, or look them up in
 * the monitor map or the extra JSON.
 */
package com.miui.zeus.chameleon.plugin.data;

import com.miui.zeus.chameleon.engine.data.IChameleonAdInfo;
import com.miui.zeus.chameleon.engine.data.IDrawableCache;
import com.miui.zeus.utils.JSONUtils;
import com.miui.zeus.utils.analytics.AdEvent;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

/**
 * One parsed ad: the server's ad info with the template that renders it.
 */
public class ChameleonNativeAdInfo implements IChameleonAdInfo {
    private final String mTagId;
    private final String mDefaultPicUrl;
    private final JSONObject mAdInfo;
    private final JSONObject mAdUIJson;
    private final Map<AdEvent, Set<String>> mThirdMonitorUrlMap;
    private final JSONObject mExtraJson;
    private final String mKeyId;
    /**
     * Volatile, so a cache set on one thread is seen on another. It is null until createView sets
     * it.
     */
    private volatile IDrawableCache mDrawableCache;

    public ChameleonNativeAdInfo(String tagId, String defaultPicUrl, JSONObject adInfo, JSONObject adUIJson,
                                 Map<AdEvent, Set<String>> thirdMonitorUrlMap, JSONObject extraJson, String keyId) {
        mTagId = tagId;
        mDefaultPicUrl = defaultPicUrl;
        mAdInfo = adInfo;
        mAdUIJson = adUIJson;
        mThirdMonitorUrlMap = thirdMonitorUrlMap;
        mExtraJson = extraJson;
        mKeyId = keyId;
    }

    @Override
    public String getAdKeyId() {
        return mKeyId;
    }

    @Override
    public String getTagId() {
        return mTagId;
    }

    @Override
    public String getDefaultPicUrl() {
        return mDefaultPicUrl;
    }

    /**
     * The ad info's value at the key that the template names under ui_passBack, "ex" when it
     * names none.
     */
    @Override
    public String getPassback() {
        // For example, a template without ui_passBack and ad info {"ex":"abc"} give "abc".
        String key = mAdUIJson.optString(ChameleonPluginDataParser.KEY_UI_PASSBACK, ChameleonPluginDataParser.DEFAULT_PASSBACK);
        // With a null fallback, a key missing from the ad info gives null.
        return mAdInfo.optString(key, null);
    }

    @Override
    public JSONObject getAdInfo() {
        return mAdInfo;
    }

    @Override
    public JSONObject getLayout() {
        // Null when the template has no object under this key.
        return mAdUIJson.optJSONObject(ChameleonPluginDataParser.KEY_UI_LAYOUT);
    }

    @Override
    public Set<String> getThirdMonitorUrlsByAdEvent(AdEvent adEvent) {
        // Null both when no map was given and when the event has no urls.
        return mThirdMonitorUrlMap == null ? null : mThirdMonitorUrlMap.get(adEvent);
    }

    @Override
    public <T> T getInfoFromExtra(String key, T defaultValue, Class<T> type) {
        return JSONUtils.optInfoFromJsonObject(key, mExtraJson, defaultValue, type);
    }

    @Override
    public IDrawableCache getDrawableCache() {
        return mDrawableCache;
    }

    @Override
    public void setDrawableCache(IDrawableCache drawableCache) {
        mDrawableCache = drawableCache;
    }
}
