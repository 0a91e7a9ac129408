/*
 * Callback contract for timing one resource download: start it, optionally report a failure, then
 * end it.
 */
package com.miui.zeus.utils.cache;

import java.util.Map;

/**
 * Follows one resource download session.
 */
public interface IResourceDownloadTrack {
    void addTrackParams(Map<String, String> params);

    void startSession();

    void downloadFailed(String reason);

    void endSession();
}
