/*
 * Builds diagnosis parameter maps for ad requests, view loads, impressions and SDK requests, and
 * hands each map to one gate that sends it only while the stored diagnosis flag allows. Every map
 * carries its event type under "e", and all sends go through TrackUtils, which queues them off the
 * calling thread.
 */
package com.miui.zeus.chameleon.plugin.diagnosis;

import com.miui.zeus.utils.SharedPreferencesWrapper;
import com.miui.zeus.utils.analytics.TrackUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Diagnosis tracks of requests, view loads and impressions. They are sent only while the server's
 * diagnosis flag, which the parser stores, is on; it is on until the server has said otherwise.
 */
public final class DiagnosisTrackUtils {
    private static final String PLUGIN_PACKAGE = "com.miui.zeus.chameleon.plugin";

    private DiagnosisTrackUtils() {
    }

    public static void requestTrack(String type, long time, Map<String, String> tagIdMap, String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("e", type);
        params.put("duration", String.valueOf(time));
        // String.valueOf turns a null map into the text "null" instead of throwing, and otherwise
        // writes the map's own toString form.
        params.put("tagIds", String.valueOf(tagIdMap));
        params.put("msg", msg);
        track(params);
    }

    public static void viewLoadTrack(String type, long costTime, String tagId, String reason, String adId) {
        Map<String, String> params = new HashMap<>();
        params.put("e", type);
        params.put("duration", String.valueOf(costTime));
        params.put("tagId", tagId);
        params.put("reason", reason);
        params.put("adId", adId);
        track(params);
    }

    public static void viewImpressTrack(String type, String tagId, long time) {
        Map<String, String> params = new HashMap<>();
        params.put("e", type);
        params.put("tagId", tagId);
        params.put("duration", String.valueOf(time));
        track(params);
    }

    public static void sdkRequestTrack(String type, long duration, String tagId, String url, String reason, String adId) {
        Map<String, String> params = new HashMap<>();
        params.put("e", type);
        params.put("duration", String.valueOf(duration));
        params.put("tagId", tagId);
        params.put("url", url);
        params.put("reason", reason);
        params.put("adId", adId);
        track(params);
    }

    private static void track(Map<String, String> params) {
        // A fresh preferences wrapper is built for every track, so a changed flag takes effect at
        // once, and a missing flag counts as on. The wrapper needs the application context to be
        // set, or this throws before any network work.
        if (new SharedPreferencesWrapper("chameleon_diagnosis_sp").getBoolean("diagnosis", true)) {
            TrackUtils.doTrack(TrackUtils.DIAGNOSIS_CONFIG_KEY, PLUGIN_PACKAGE, params);
        }
    }
}
