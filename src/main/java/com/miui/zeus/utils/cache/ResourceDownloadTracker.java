/*
 * Records a download's start time and failure reason between startSession and endSession. On end
 * it builds one diagnosis track from the added params plus url, ad id, result, reason and elapsed
 * time. startSession must come first, or the duration is measured from zero.
 */
package com.miui.zeus.utils.cache;

import android.content.Context;

import com.miui.zeus.utils.analytics.TrackUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Times a download session and, when diagnosis is on, sends its params, url, ad id, result and
 * duration as a diagnosis track.
 */
public class ResourceDownloadTracker implements IResourceDownloadTrack {
    private final Context mContext;
    private final String mUrl;
    private final String mAdId;
    private final boolean mIsDiagnosis;
    private final Map<String, String> mParams = new HashMap<>();
    private long mStartTime;
    private String mFailReason;

    public ResourceDownloadTracker(Context context, String url, String adId, boolean isDiagnosis) {
        mContext = context;
        mUrl = url;
        mAdId = adId;
        mIsDiagnosis = isDiagnosis;
    }

    @Override
    public void addTrackParams(Map<String, String> params) {
        mParams.putAll(params);
    }

    @Override
    public void startSession() {
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void downloadFailed(String reason) {
        mFailReason = reason;
    }

    @Override
    public void endSession() {
        // With diagnosis off nothing is sent, although params and times are still recorded.
        if (!mIsDiagnosis) {
            return;
        }
        // Copying lets the fixed keys below override caller params of the same name without
        // changing the stored ones.
        Map<String, String> params = new HashMap<>(mParams);
        params.put("e", "resource_download");
        params.put("url", mUrl);
        params.put("adId", mAdId);
        params.put("result", mFailReason == null ? "success" : "fail");
        params.put("reason", mFailReason == null ? "" : mFailReason);
        // For example, a start at 1000 and an end at 1350 send a duration of 350.
        params.put("duration", String.valueOf(System.currentTimeMillis() - mStartTime));
        TrackUtils.doTrack(TrackUtils.DIAGNOSIS_CONFIG_KEY, mContext.getPackageName(), params);
    }
}
