/*
 * Reports the device's connection kind through ConnectivityManager and makes blocking HTTP calls
 * with HttpURLConnection. getNetworkState maps the active network to one of three strings, and
 * isWifiAccessible compares against that same literal, so the two must stay in step. request
 * builds on open: open sends the optional JSON body and checks the status, then request reads the
 * whole body as UTF-8 and releases the connection. Callers of open itself own the returned
 * connection and must disconnect it.
 */
package com.miui.zeus.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * "wifi", "mobile", or "none" without a connected network.
     */
    public static String getNetworkState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null NetworkInfo covers both a missing ConnectivityManager and no active network, and
        // a network that exists but is not yet connected also counts as none.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isWifiAccessible(Context context) {
        return "wifi".equals(getNetworkState(context));
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, so this check keeps getNetworkState on its none path
        // instead of throwing.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Opens url, a POST of the JSON body when there is one, else a GET. Throws IOException unless
     * the server answers 2xx.
     */
    public static HttpURLConnection open(String url, String body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // A null body leaves the default GET, while an empty string still makes a POST that writes
        // zero bytes.
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                // The body is encoded as UTF-8 to match the charset declared in the Content-Type
                // header.
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        // getResponseCode sends the request if it has not gone yet and waits within the timeouts;
        // for example 204 passes, while 304 and 404 are rejected after disconnecting.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    }

    /**
     * The answer to open(url, body, timeout) as text.
     */
    public static String request(String url, String body, int timeout) throws IOException {
        HttpURLConnection connection = open(url, body, timeout);
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The loop ends when read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed and the connection disconnected on both success and failure of
            // the read.
            in.close();
            connection.disconnect();
        }
    }
}
