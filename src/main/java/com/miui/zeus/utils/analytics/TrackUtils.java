/*
 * Queues track sends onto the shared single-thread executor, so tracks leave in the order they
 * were submitted and never block the caller, and failures are logged rather than thrown. Ad-event
 * tracks carry the event, passback and config key, then request each third-party url. Parameter
 * tracks copy the caller's map and add the config key and package.
 */
package com.miui.zeus.utils.analytics;

import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.TaskRunner;
import com.miui.zeus.utils.concurrent.ThrowableCaughtRunnable;
import com.miui.zeus.utils.network.NetworkUtils;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

/**
 * Sends tracks to the track server, whose address is the system property zeus.track.url, and
 * requests third-party monitor urls. Tracks are sent in order, off the calling thread.
 */
public final class TrackUtils {
    private static final String TAG = "TrackUtils";
    private static final int TIME_OUT = 10 * 1000;
    /**
     * The config key of diagnosis tracks.
     */
    public static final String DIAGNOSIS_CONFIG_KEY = "chameleon_diagnosis";

    private TrackUtils() {
    }

    public static void doTrack(final AdEvent adEvent, final String passback, final String configKey, final Set<String> urls) {
        TaskRunner.SINGLE_EXECUTOR.execute(new ThrowableCaughtRunnable(TAG, "track " + adEvent + " failed") {
            @Override
            protected void execute() throws Exception {
                JSONObject track = new JSONObject();
                track.put("e", adEvent.value());
                track.put("ex", passback);
                track.put("configKey", configKey);
                // If the main send throws, the runnable stops here and the third-party urls are
                // not requested.
                send(track);
                if (urls != null) {
                    for (String url : urls) {
                        // Each url has its own try, so one failing monitor does not stop the rest.
                        try {
                            NetworkUtils.request(url, null, TIME_OUT);
                        } catch (Exception e) {
                            MLog.e(TAG, "third-party track failed: " + url, e);
                        }
                    }
                }
            }
        });
    }

    public static void doTrack(final String configKey, final String pkgName, final Map<String, String> params) {
        TaskRunner.SINGLE_EXECUTOR.execute(new ThrowableCaughtRunnable(TAG, "track " + configKey + " failed") {
            @Override
            protected void execute() throws Exception {
                // The map is read when the task runs, not when it is queued, so it must not change
                // after the call. Any "configKey" or "pkg" entry in it is overwritten.
                JSONObject track = new JSONObject(params);
                track.put("configKey", configKey);
                track.put("pkg", pkgName);
                send(track);
            }
        });
    }

    private static void send(JSONObject track) throws Exception {
        // The server url defaults to a localhost address when the property is unset.
        NetworkUtils.request(System.getProperty("zeus.track.url", "http://localhost:8090/track"), track.toString(), TIME_OUT);
    }
}
