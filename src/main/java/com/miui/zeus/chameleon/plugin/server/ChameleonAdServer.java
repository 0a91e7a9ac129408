/*
 * Turns a JSON array of tag requests into one request body and sends it to the ad server, blocking
 * the calling thread until the answer comes back. It then passes the answer, read as a JSON
 * object, together with the parsed request params to the data parser, which reports through the
 * listener. The single shared instance holds no state of its own.
 */
package com.miui.zeus.chameleon.plugin.server;

import com.miui.zeus.chameleon.common.plugin.api.ChameleonRequestParam;
import com.miui.zeus.chameleon.plugin.AdInfoParsedListener;
import com.miui.zeus.chameleon.plugin.PluginConfig;
import com.miui.zeus.chameleon.plugin.data.ChameleonPluginDataParser;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests ads from the ad server, whose address is the system property chameleon.server.url.
 */
public final class ChameleonAdServer {
    /**
     * Ten seconds in milliseconds, passed as the request timeout.
     */
    private static final int TIME_OUT = 10 * 1000;
    private static final ChameleonAdServer sServer = new ChameleonAdServer();

    private ChameleonAdServer() {
    }

    public static ChameleonAdServer getServer() {
        return sServer;
    }

    /**
     * Sends the requested tag ids and hands the answer to the parser. Throws when the request
     * fails or the answer can't be read.
     */
    public void request(String requestParam, AdInfoParsedListener listener) throws Exception {
        JSONArray requests = new JSONArray(requestParam);
        List<ChameleonRequestParam> params = new ArrayList<>();
        JSONArray tagIds = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            // tagId is required, so a request without it throws JSONException; keyId and
            // extraParam fall back to null when absent.
            ChameleonRequestParam param = new ChameleonRequestParam(request.getString("tagId"),
                    request.optString("keyId", null), request.optString("extraParam", null));
            params.add(param);
            // Only tagId and extraParam go to the server, while keyId stays in params for the
            // parser. JSONObject.put drops a null extraParam, which leaves just tagId in that
            // entry.
            tagIds.put(new JSONObject().put("tagId", param.getTagId()).put("extraParam", param.getExtraParam()));
        }
        JSONObject body = new JSONObject();
        body.put("tagIds", tagIds);
        body.put("packageName", GlobalHolder.getApplicationContext().getPackageName());
        body.put("sdkVersion", PluginConfig.getSdkVersion());
        String answer = NetworkUtils.request(System.getProperty("chameleon.server.url", "http://localhost:8090/ad"),
                body.toString(), TIME_OUT);
        // new JSONObject(answer) throws when the reply is not a JSON object, and the exception
        // propagates to the caller.
        new ChameleonPluginDataParser().parseChameleonAdInfo(new JSONObject(answer), listener, params);
    }
}
