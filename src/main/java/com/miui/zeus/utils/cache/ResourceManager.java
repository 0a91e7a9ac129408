package com.miui.zeus.utils.cache;

import android.content.Context;

import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.network.AdNetType;
import com.miui.zeus.utils.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Keeps downloaded resources in the app's cache dir, one file a url.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";
    private static ResourceManager sInstance;
    private final File mDir;

    private ResourceManager(File dir) {
        mDir = dir;
    }

    public static synchronized ResourceManager getInstance(Context context) {
        File dir = new File(context.getCacheDir(), "chameleon_resources");
        if (sInstance == null || !sInstance.mDir.equals(dir)) {
            sInstance = new ResourceManager(dir);
        }
        return sInstance;
    }

    public String download(String url, long timeout) {
        return downloadResource(Request.getRequest(url, AdNetType.NETWORK_ALL.value()), timeout, null, null);
    }

    /**
     * The local path of the file held for url, null when it has not been downloaded.
     */
    public String getLocalPath(String url) {
        File file = getFile(mDir, url);
        return file.exists() ? file.getPath() : null;
    }

    /**
     * The local path of the request's file, kept in dir (the cache dir when null) and fetched
     * when it is not there yet; null on failure. The track, when given, is told of a failure and its session
     * is ended.
     */
    public String downloadResource(Request request, long timeout, File dir, IResourceDownloadTrack track) {
        File folder = dir == null ? mDir : dir;
        File file = getFile(folder, request.mUrl);
        String failReason = null;
        if (!file.exists()) {
            File tmp = null;
            try {
                HttpURLConnection connection = NetworkUtils.open(request.mUrl, null, (int) timeout);
                folder.mkdirs();
                tmp = File.createTempFile("download", ".tmp", folder);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                    connection.disconnect();
                }
                if (!tmp.renameTo(file) && !file.exists()) {
                    failReason = "saveFailed";
                }
            } catch (Exception e) {
                MLog.e(TAG, "download failed: " + request.mUrl, e);
                failReason = e.toString();
            } finally {
                if (tmp != null) {
                    tmp.delete();
                }
            }
        }
        if (track != null) {
            if (failReason != null) {
                track.downloadFailed(failReason);
            }
            track.endSession();
        }
        return failReason == null ? file.getPath() : null;
    }

    private static File getFile(File dir, String url) {
        return new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    /**
     * A resource to download, and the networks it may be downloaded over.
     */
    public static final class Request {
        private final String mUrl;
        private final int mNetType;

        private Request(String url, int netType) {
            mUrl = url;
            mNetType = netType;
        }

        public static Request getRequest(String url, int netType) {
            return new Request(url, netType);
        }
    }
}
