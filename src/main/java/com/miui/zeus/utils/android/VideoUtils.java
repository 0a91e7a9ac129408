/*
 * Reads a video file's width or height from its metadata, returning 0 on any failure instead of
 * throwing.
 */
package com.miui.zeus.utils.android;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.miui.zeus.logger.MLog;

public final class VideoUtils {
    private static final String TAG = "VideoUtils";

    private VideoUtils() {
    }

    public static int getVideoWidth(Uri uri) {
        return getMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public static int getVideoHeight(Uri uri) {
        return getMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    /**
     * The number that the file's metadata holds at key, 0 when unknown.
     */
    private static int getMetadata(Uri uri, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the uri's path is passed, so the uri must point to a local file path.
            retriever.setDataSource(uri.getPath());
            String value = retriever.extractMetadata(key);
            // A missing key gives 0; a non-numeric value throws NumberFormatException, which is
            // caught below and also gives 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            MLog.e(TAG, "could not read the video metadata of " + uri, e);
            return 0;
        } finally {
            try {
                // Release runs on every path, and its own failure is only logged, so it can't
                // replace the result.
                retriever.release();
            } catch (Exception e) {
                MLog.w(TAG, "release failed: " + e);
            }
        }
    }
}
