/*
 * Turns a server ad response into cached ad entries for the pending requests it matches. The entry
 * point pairs each ad in the response's ad list with a request by tag id, claiming that request.
 * It then hands the ad to a shared thread pool. Each worker downloads the ad's JSON UI template
 * and the resource files it names, reads third-party monitor links, builds an ad info object and
 * stores it in the data manager under the request's key id. Requests left unclaimed are reported
 * as empty right away, on the calling thread, while workers may still be running.
 */
package com.miui.zeus.chameleon.plugin.data;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.miui.zeus.chameleon.common.plugin.api.ChameleonRequestParam;
import com.miui.zeus.chameleon.plugin.AdInfoParsedListener;
import com.miui.zeus.chameleon.plugin.BuildConfig;
import com.miui.zeus.chameleon.plugin.PluginConfig;
import com.miui.zeus.chameleon.plugin.diagnosis.DiagnosisTrackUtils;
import com.miui.zeus.chameleon.plugin.template.TemplateDebugger;
import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.JSONUtils;
import com.miui.zeus.utils.SharedPreferencesWrapper;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.analytics.AdEvent;
import com.miui.zeus.utils.cache.ConcurrentAccessFile;
import com.miui.zeus.utils.cache.IResourceDownloadTrack;
import com.miui.zeus.utils.cache.ResourceDownloadTracker;
import com.miui.zeus.utils.cache.ResourceManager;
import com.miui.zeus.utils.concurrent.ThrowableCaughtRunnable;
import com.miui.zeus.utils.network.AdNetType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so one instance can parse several responses at once; the only shared
 * state is the static thread pool and the request list each call mutates.
 */
public class ChameleonPluginDataParser {

    public static final String TAG = "ChameleonDataManager";
    /**
     * Ten seconds, in milliseconds, passed as the timeout of every template and resource download.
     */
    private static long TIME_OUT = 10 * TimeUtils.ONE_SECOND_IN_MS;
    static String KEY_UI_PASSBACK = "ui_passBack";
    static String KEY_UI_LAYOUT = "ui_layout";
    static String DEFAULT_PASSBACK = "ex";
    private static String KEY_AD_INFOS = "adInfos";
    private static String KEY_TEMPLATE_URL = "templateUrl";
    private static String KEY_SDK_AD_DETAIL = "sdkAdDetail";
    private static String KEY_CHAMELEON_EXTRA = "chameleon_extra";
    private static String KEY_UI_TAGID = "ui_tagId";
    private static String KEY_UI_RESOURCEURLS = "ui_resourceUrls";
    private static String KEY_UI_DEFAULT_PIC = "ui_defualtPic";
    private static String KEY_THIRD_MONITOR_URLS = "third_monitor_urls";
    private static String DEFAULT_TAGID = "tagId";
    private static String IMAGE_URLS = "imgUrls";
    /**
     * A cached pool starts threads as needed, so all ads of one response download in parallel, and
     * listener callbacks arrive on pool threads.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * For each matched ad, onFinish(keyId) is called once on the worker thread, on success and on
     * each early return. Each request with no matching ad gets onAdEmpty(keyId) from this method.
     * requestParams is changed in place: matched entries are removed.
     */
    public void parseChameleonAdInfo(JSONObject originalAdInfos, AdInfoParsedListener listener, List<ChameleonRequestParam> requestParams) {

        if (listener == null) {
            MLog.e(TAG, "request fail: parseAdInfo callback listener is null.");
            return;
        }

        // Taken before any task is queued, so the cache_hit duration includes queue wait and all
        // downloads.
        final long startTime = System.currentTimeMillis();

        // Read once per response and passed to every tracker this response creates.
        boolean isDiagnosis = isDiagnosis(originalAdInfos);
        JSONArray adInfos = getAdInfos(originalAdInfos);
        // A missing or empty adInfos array goes on as an empty one, so every request gets onAdEmpty.
        if (adInfos == null || adInfos.length() <= 0) {
            DiagnosisTrackUtils.sdkRequestTrack("cache_fail", 0L, "", "", "adInfoEmpty", "");
            adInfos = new JSONArray();
        }

        // Slots that are not objects are tracked as failures and skipped; their requests stay in
        // the list and later get onAdEmpty.
        for (int i = 0; i < adInfos.length(); i++) {
            MLog.i(TAG, "in for, deal " + i);
            final JSONObject adInfo = adInfos.optJSONObject(i);
            if (adInfo == null) {
                MLog.e(TAG, "adInfo is empty when loop the adInfos, HttpResponse error");
                DiagnosisTrackUtils.sdkRequestTrack("cache_fail", 0L, "", "", "adInfoEmpty", "");
                continue;
            }

            final String tagId = adInfo.optString("tagId", null);
            final String adId = adInfo.optString("id", null);
            // Claims the first request with this tag id. If two ads share a tag id, the second
            // claims the next such request, or is skipped when none is left.
            final String keyId = getFirstFilterKeyId(requestParams, tagId);

            // A null tag id, or one no request is waiting for, is dropped without any callback.
            if (keyId == null) {
                MLog.e(TAG, "no need to parse, tagId is " + tagId);
                continue;
            }
            // The task captures adInfo, tagId, adId, keyId, startTime and isDiagnosis. It shares
            // nothing else with other tasks apart from the data manager.
            EXECUTOR.execute(new ThrowableCaughtRunnable(TAG, "parse ChameleonAdInfo failed") {
                @Override
                protected void execute() throws Exception {
                    // get ad ui style object.
                    String adUIStyleUrl = getInfoFromSdkAdDetail(KEY_TEMPLATE_URL, adInfo, null, String.class);
                    // Each asset gets its own tracker. The template one is tagged "template", and
                    // getUiStyle closes its session itself when the URL is empty.
                    IResourceDownloadTrack templateTracker = createResourceDiagnosisTracker(adUIStyleUrl, adId,
                            tagId, "template", isDiagnosis);
                    // Yields the downloaded file's text, or null when the URL is empty, the
                    // download fails or the file reads back null.
                    final String adUIStyle = getUiStyle(adUIStyleUrl, templateTracker);
                    if (TextUtils.isEmpty(adUIStyle)) {
                        MLog.d(TAG, "could not get the adUIStyle from the url[" + adUIStyleUrl + "] in the ad info[" + adInfo + "].");
                        DiagnosisTrackUtils.sdkRequestTrack("cache_fail", 0L, tagId, adUIStyleUrl, "templateAchieveFail", adId);
                        listener.onFinish(keyId);
                        return;
                    }
                    // The response is parsed as JSON. A malformed template reports onFinish and stops.
                    JSONObject adUIJson;
                    try {
                        adUIJson = new JSONObject(adUIStyle);
                    } catch (JSONException e) {
                        MLog.e(TAG, "the adUIStyle from the url[" + adUIStyleUrl + "] is not JSON.", e);
                        listener.onFinish(keyId);
                        return;
                    }

                    // start download the ad assets.
                    JSONArray resourceUrlsKeys = getResourceUrlsKey(adUIJson);
                    // Only the first key is used here, and only to pick a URL for the diagnosis
                    // records. An empty key makes getFirstResourceUrl return "".
                    String resourceUrlKey = "";
                    if (resourceUrlsKeys != null && resourceUrlsKeys.length() >= 0) {
                        resourceUrlKey = resourceUrlsKeys.optString(0);
                    }
                    final String resourceUrl = getFirstResourceUrl(adInfo, resourceUrlKey);
                    // Downloads every resource the template names. One failed download, or one
                    // malformed key path, rejects the whole ad.
                    boolean isResourcesReady = checkResources(adUIStyle, adInfo, resourceUrlsKeys, adId, tagId, isDiagnosis);
                    if (!isResourcesReady) {
                        MLog.d(TAG, "this ad\u3000which tagId is [" + tagId + "] is not ready for its resources. skip it.");
                        listener.onFinish(keyId);
                        DiagnosisTrackUtils.sdkRequestTrack("cache_fail", 0L, tagId, resourceUrl, "resourceAchieveFail", adId);
                        return;
                    }

                    // Built from the downloaded template, before any debug override below, so the
                    // monitor links never come from a debug template.
                    Map<AdEvent, Set<String>> thirdMonitorUrlMap = getThirdMonitorUrlsFromAdUIStyle(adInfo, adUIJson);

                    // get content in sdkAdDetail
                    JSONObject extraJson = getInfoFromSdkAdDetail(KEY_CHAMELEON_EXTRA, adInfo, null, JSONObject.class);

                    // In debug builds a locally set template for this tag id replaces the
                    // downloaded one. Resources and monitor links have already been handled by
                    // then.
                    final String template = TemplateDebugger.getDebugUIStyle(tagId);
                    if (BuildConfig.DEBUG && !TextUtils.isEmpty(template)) {
                        adUIJson = new JSONObject(template);
                    }

                    // 解析完成后，构建云端返回的实体类
                    ChameleonNativeAdInfo chameleonNativeAdInfo = new ChameleonNativeAdInfo(tagId, getDefaultPicUrl(adInfo), adInfo, adUIJson, thirdMonitorUrlMap, extraJson, keyId);
                    // Stored before onFinish, so a listener that looks up keyId in the data
                    // manager finds the entry.
                    ChameleonPluginDataManager.addChameleonAdInfo(keyId, chameleonNativeAdInfo);
                    listener.onFinish(keyId);

                    // do the 'cache_hit' tracker
                    long duration = System.currentTimeMillis() - startTime;
                    // resourceUrl is the first URL of the first resource key, or "" when there is
                    // none, and serves only as a label here.
                    DiagnosisTrackUtils.sdkRequestTrack("cache_hit", duration, tagId, resourceUrl, "", adId);
                }
            });
        }

        // Only requests not claimed in the loop remain, so matched ones get onFinish and all
        // others get onAdEmpty. Empty key ids are skipped.
        if (!CollectionUtils.isEmpty(requestParams)) {
            for (ChameleonRequestParam requestParam : requestParams) {
                if (!TextUtils.isEmpty(requestParam.getKeyId())) {
                    listener.onAdEmpty(requestParam.getKeyId());
                }
            }
        }

    }

    /**
     * Returns the key id of the first non-null request whose tag id equals tagId, and removes that
     * request from the caller's list. The removal is safe inside the for-each because the method
     * returns right after it.
     */
    private String getFirstFilterKeyId(List<ChameleonRequestParam> requestParams, String tagId) {
        if (CollectionUtils.isEmpty(requestParams) || TextUtils.isEmpty(tagId)) {
            return null;
        }

        for (ChameleonRequestParam requestParam : requestParams) {
            if (requestParam != null && requestParam.getTagId().equals(tagId)) {
                String keyId = requestParam.getKeyId();
                requestParams.remove(requestParam);
                return keyId;
            }
        }
        return null;
    }

    /**
     * Returns the first URL the key path finds, or "" when adInfo is null, the path yields nothing
     * or the path is malformed.
     */
    private String getFirstResourceUrl(final JSONObject adInfo, final String resourceUrlsKey) {
        if (adInfo == null) {
            return "";
        }

        List<String> resourceUrls;
        try {
            resourceUrls = getResourceUrl(adInfo, resourceUrlsKey);
        } catch (IllegalArgumentException e) {
            // A malformed key path is rejected by checkResources, which then reports onFinish.
            return "";
        }
        if (!CollectionUtils.isEmpty(resourceUrls)) {
            return resourceUrls.get(0);
        }

        return "";
    }

    /**
     * Builds a download tracker for one asset, with the tag id, business name, SDK and plugin
     * versions, package name and asset type as shared parameters. The session is started before
     * returning, so the download that uses the tracker is recorded inside it.
     */
    private IResourceDownloadTrack createResourceDiagnosisTracker(final String url, String adId, String tagId, String assetType, boolean isDiagnosis) {

        IResourceDownloadTrack downloadTrack = new ResourceDownloadTracker(GlobalHolder.getApplicationContext(), url, adId, isDiagnosis);
        Map<String, String> params = new HashMap<>();
        params.put("tagId", tagId);
        params.put("biz", "chameleon");
        params.put("ver", PluginConfig.getSdkVersion());
        params.put("pver", "4.0.2");
        params.put("pn", GlobalHolder.getApplicationContext().getPackageName());
        params.put("at", assetType);
        downloadTrack.addTrackParams(params);
        downloadTrack.startSession();
        return downloadTrack;

    }

    /**
     * Returns null when the response is null or has no adInfos array; the caller treats both as
     * empty.
     */
    private JSONArray getAdInfos(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        return jsonObject.optJSONArray(KEY_AD_INFOS);
    }

    /**
     * Reads adSdkControl.diagnosis and saves it to shared preferences under "diagnosis". A null
     * response returns true. So does a missing adSdkControl object, because the null dereference
     * is caught and the method falls through to true.
     */
    private boolean isDiagnosis(JSONObject jsonObject) {
        if (jsonObject == null) {
            return true;
        }

        try {
            SharedPreferencesWrapper sp = new SharedPreferencesWrapper("chameleon_diagnosis_sp");
            // optBoolean gives false when the key is absent, so only a present adSdkControl
            // without the flag turns diagnosis off.
            boolean isDiagnosis = jsonObject.optJSONObject("adSdkControl").optBoolean("diagnosis");
            sp.putBoolean("diagnosis", isDiagnosis);
            return isDiagnosis;
        } catch (Exception e) {
            MLog.e(TAG, "get diagnosis key error", e);
        }
        return true;
    }

    /**
     * Looks up key inside the ad's sdkAdDetail object, typed as type. A null ad, a null type or a
     * missing sdkAdDetail return null, not defaultValue. Only the lookup helper applies
     * defaultValue.
     */
    private <T> T getInfoFromSdkAdDetail(String key, JSONObject adInfoJson, T defaultValue, Class<T> type) {
        if (adInfoJson != null && type != null) {
            JSONObject sdkAdDetailJson = adInfoJson.optJSONObject(KEY_SDK_AD_DETAIL);
            return sdkAdDetailJson == null ? null : JSONUtils.optInfoFromJsonObject(key, sdkAdDetailJson, defaultValue, type);
        } else {
            return null;
        }
    }

    /**
     * Returns the template's ui_tagId value, or the literal "tagId" when the key is absent, and
     * null for a null object.
     */
    private String getTagIdKey(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        return jsonObject.optString(KEY_UI_TAGID, DEFAULT_TAGID);
    }

    /**
     * Fetches the template through the resource manager and returns the cached file's contents as
     * text.
     */
    private String getUiStyle(final String url, @NonNull IResourceDownloadTrack downloadTrack) {

        try {
            // Only this path ends the tracker session here; on other paths the session is left to
            // the resource manager call.
            if (TextUtils.isEmpty(url)) {
                downloadTrack.downloadFailed("templateUrlEmpty");
                downloadTrack.endSession();
                return null;
            }

            // The resource manager returns the local cache path, or an empty value when the
            // download fails or times out.
            String uiStyleLocalPath = downloadResourceAllNetType(url, downloadTrack);
            if (TextUtils.isEmpty(uiStyleLocalPath)) {
                MLog.d(TAG, "could not download the ui style from the url[" + url + "].");
                return null;
            }

            ConcurrentAccessFile uiStyleFile = new ConcurrentAccessFile(uiStyleLocalPath);
            byte[] uiStyleBytes = uiStyleFile.read();
            if (uiStyleBytes == null) {
                MLog.w(TAG, "could not read the ui style from the file[" + uiStyleLocalPath + "]. because the content which is read from the file[" + uiStyleLocalPath + "] is null.");
                return null;
            }

            // Decoded with the platform default charset, which is UTF-8 on Android.
            return new String(uiStyleBytes);
        } catch (Exception e) {
            MLog.e(TAG, "get the ui style failed[" + url + "].", e);
        }

        return null;
    }

    /**
     * Asks the resource manager for the URL over any network type with the ten-second timeout. It
     * returns the local file path, or an empty value on failure.
     */
    private String downloadResourceAllNetType(String resourceUrl, IResourceDownloadTrack downloadTrack) {
        return ResourceManager.getInstance(GlobalHolder.getApplicationContext())
                .downloadResource(ResourceManager.Request.getRequest(resourceUrl, AdNetType.NETWORK_ALL.value()),
                        TIME_OUT, null, downloadTrack);
    }

    /**
     * The template's ui_resourceUrls array lists colon-separated key paths into the ad info, each
     * leading to resource URLs.
     */
    private JSONArray getResourceUrlsKey(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optJSONArray(KEY_UI_RESOURCEURLS);
    }

    /**
     * Returns true only when every URL found through every non-empty key path downloads. Example:
     * keys ["", "a:b"] with "a:b" yielding nothing skips both and returns true. A null or empty
     * key array returns false.
     */
    private boolean checkResources(String adUIStyle, JSONObject adInfo, JSONArray resourceUrlsKeys, String adId, String tagId, boolean isDiagnosis) {
        if (adInfo == null) {
            return false;
        }

        int len;
        // The length is captured in the condition so the loop below can reuse it.
        if (resourceUrlsKeys == null || (len = resourceUrlsKeys.length()) <= 0) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            String resourceUrlsKey = resourceUrlsKeys.optString(i);
            MLog.i(TAG, "Current url key : " + resourceUrlsKey);
            // Empty entries are skipped rather than passed on, because an empty path would make
            // getResourceUrl throw and fail the whole ad.
            if (TextUtils.isEmpty(resourceUrlsKey)) {
                MLog.w(TAG, "could not get the key which is map the resourceUrlsKey from the adUIStyle[" + adUIStyle + "].");
                continue;
            }

            List<String> resourceUrls = null;
            try {
                resourceUrls = getResourceUrl(adInfo, resourceUrlsKey);
            } catch (IllegalArgumentException e) {
                MLog.e(TAG, "Illegal argument exception:", e);
                return false;
            }

            // A path that resolves to no URLs is skipped, not treated as a failure.
            if (CollectionUtils.isEmpty(resourceUrls)) {
                MLog.w(TAG, "there are not the resource urls from the adInfo[" + adInfo + "] by the key[" + resourceUrlsKey + "].");
                continue;
            }

            // Downloads run one after another on this worker thread, each with its own tracker.
            // The first failure stops the loop and returns false.
            for (int j = 0; j < resourceUrls.size(); j++) {
                MLog.i(TAG, "ready to download : " + resourceUrls.get(j));
                IResourceDownloadTrack downloadTrack = createResourceDiagnosisTracker(resourceUrls.get(j), adId, tagId, "resource", isDiagnosis);
                if (!downloadResource(resourceUrls.get(j), downloadTrack)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Collects every URL reached by a colon-separated key path through the ad info, in document
     * order. Malformed paths raise IllegalArgumentException to the caller; other errors are logged
     * and return whatever was collected.
     */
    private List<String> getResourceUrl(JSONObject adInfo, String key) throws IllegalArgumentException {
        List<String> urls = new ArrayList<>();

        try {
            // Example: adInfo {"assets":[{"url":"u1"},{"url":"u2"}]} and key "assets:url" split
            // into ["assets","url"]. The walk enters the object, steps into the array, and at the
            // last key collects ["u1","u2"].
            String[] keys = key.split(":");
            if (CollectionUtils.isEmpty(keys)) {
                return null;
            }
            parseResourceUrl(urls, adInfo, keys, 0);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            MLog.e(TAG, "getResourceUrl exception:", e);
        }

        return urls;
    }

    /**
     * Walks one key per level. On a JSONObject it follows the key. On a JSONArray it applies the
     * key to each object element. At the last key it collects string values. Recursion ends when
     * the keys run out, data is null, or data is of another type.
     */
    private void parseResourceUrl(List<String> urls, Object data, String[] keys, int keyIndex) throws IllegalArgumentException {
        try {
            // 判断，终止递归条件
            if (keyIndex >= keys.length) {
                return;
            }

            // A null value, such as a key present with a JSON null, ends this branch without
            // error.
            if (data == null) {
                return;
            }

            String key = keys[keyIndex];
            // An empty segment, as in "a::b", is a malformed path and rejects the whole ad.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("Empty inside key ? Inside key is [" + key + "]");
            }

            // 判断数据类型
            if (data instanceof JSONArray) {
                // Elements that are not objects are skipped. Any object element that lacks the key
                // rejects the path, even when others have it.
                JSONArray jsonArray = (JSONArray) data;

                // 当前key是最后一个的情况，只检测urls，其它情况均报错
                if (keyIndex == keys.length - 1) {
                    // At the last key each object's value is read as a string, so a nested value
                    // is added in its text form.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);

                        if (jsonObject != null) {
                            if (!jsonObject.has(key)) {
                                throw new IllegalArgumentException("AdInfo doesn't have inside key [" + key + "]");
                            }

                            String url = jsonObject.optString(key);
                            if (!TextUtils.isEmpty(url)) {
                                urls.add(url);
                            }
                        }
                    }
                } else {
                    // keyIndex > 0
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            if (!jsonObject.has(key)) {
                                throw new IllegalArgumentException("AdInfo doesn't have inside key [" + key + "]");
                            }

                            // Each element's value goes one level deeper, so every element adds
                            // its own URLs to the shared list.
                            parseResourceUrl(urls, jsonObject.opt(key), keys, keyIndex + 1);
                        }
                    }
                }
            } else if (data instanceof JSONObject) {
                JSONObject jsonData = (JSONObject) data;

                // A missing key is fatal except for imgUrls, which may be absent without rejecting
                // the ad.
                if (!jsonData.has(key)) {
                    if (IMAGE_URLS.equals(key)) {
                        // imgUrls为空并不抛异常
                        return;
                    } else {
                        throw new IllegalArgumentException("AdInfo doesn't have inside key [" + key + "]");
                    }

                } else {
                    // 判断是否要写入 urls
                    if (keyIndex == keys.length - 1) {
                        // The last key's value may be an array of URLs or a single URL string.
                        // Empty strings are dropped, and any other type is logged and yields
                        // nothing.
                        if (jsonData.opt(key) instanceof JSONArray) {
                            // 正常的 urls 会是一个 JSONArray
                            JSONArray array = jsonData.optJSONArray(key);
                            for (int i = 0; i < array.length(); i++) {
                                String url = array.getString(i);
                                if (!TextUtils.isEmpty(url)) {
                                    urls.add(url);
                                }
                            }
                        } else if (jsonData.opt(key) instanceof String) {
                            // 正常的 安全类型的 url 会是一个 String 类型
                            String url = jsonData.optString(key);
                            if (!TextUtils.isEmpty(url)) {
                                urls.add(url);
                            }
                        } else {
                            MLog.w(TAG, "Unknown type " + jsonData.opt(key));
                        }
                        // Returning here stops the walk at the last key whatever type the value
                        // had.
                        return;
                    } else {
                        // 继续遍历此待检测的 key
                        parseResourceUrl(urls, jsonData.opt(key), keys, keyIndex + 1);
                    }
                }
            } else {
                // Scalars reached before the last key end the branch with only a warning, not an
                // error.
                MLog.w(TAG, "Data must be JSONObject or JSONArray : " + data);
                return;
            }
        } catch (IllegalArgumentException e) {
            // Rethrown so the catch-all below does not swallow the malformed-path signal the
            // callers rely on.
            throw e;
        } catch (Exception e) {
            // Other failures stop this branch, but URLs already added stay in the list.
            MLog.e(TAG, "parseResourceUrl exception:", e);
        }
    }

    /**
     * An empty URL counts as a failure, so checkResources rejects the ad without downloading.
     */
    private boolean downloadResource(String resourceUrl, IResourceDownloadTrack downloadTrack) {

        if (TextUtils.isEmpty(resourceUrl)) {
            return false;
        }

        String localPath = downloadResourceAllNetType(resourceUrl, downloadTrack);
        if (TextUtils.isEmpty(localPath)) {
            MLog.w(TAG, "the ready of resources failed . because could not download the resource url [" + resourceUrl + "].");
            return false;
        }

        return true;
    }

    /**
     * The template's third_monitor_urls object maps event names to arrays of ad info keys. Those
     * keys hold the monitor links. Example: {"view":["vm"]} with adInfo {"vm":["a","a","b"]} gives
     * VIEW mapped to {a, b}.
     */
    private Map<AdEvent, Set<String>> getThirdMonitorUrlsFromAdUIStyle(JSONObject adInfo, JSONObject adUIJson) {
        if (adUIJson == null || adInfo == null) {
            return null;
        }

        JSONObject jsonObject = adUIJson.optJSONObject(KEY_THIRD_MONITOR_URLS);
        if (jsonObject == null) {
            MLog.d(TAG, "There is not any third track url in the adUIJson[" + adUIJson + "].");
            return null;
        }

        // Returns null when the template or ad is null, or the template has no such object.
        Iterator<String> keyIterator = jsonObject.keys();
        if (keyIterator == null) {
            MLog.d(TAG, "The json[" + jsonObject + "] do not have any key.");
            return null;
        }

        // Several names can map to one event after upper-casing, so sets are shared per event and
        // their links merge.
        Map<AdEvent, Set<String>> result = new HashMap<>();
        while (keyIterator.hasNext()) {
            String adEventStr = keyIterator.next();
            if (TextUtils.isEmpty(adEventStr)) {
                continue;
            }

            // Event names are matched case-insensitively by upper-casing them to the enum constant
            // name.
            AdEvent adEvent = AdEvent.valueOf(adEventStr.toUpperCase());
            if (adEvent == null) {
                continue;
            }

            // The event gets an entry even when its key list is missing or empty, so it can appear
            // with an empty set.
            Set<String> thirdMonitorUrls = result.get(adEvent);
            if (thirdMonitorUrls == null) {
                thirdMonitorUrls = new HashSet<>();
                result.put(adEvent, thirdMonitorUrls);
            }

            JSONArray keysInAdInfo = jsonObject.optJSONArray(adEventStr);
            if (CollectionUtils.isEmpty(keysInAdInfo)) {
                continue;
            }

            int keysLen = keysInAdInfo.length();
            for (int i = 0; i < keysLen; i++) {
                String keyInAdInfo = keysInAdInfo.optString(i);
                // Links from all listed keys are merged, and the set removes duplicates.
                Set<String> urls = parseThirdMonitorUrlFromAdInfo(keyInAdInfo, adInfo);
                if (CollectionUtils.isNotEmpty(urls)) {
                    thirdMonitorUrls.addAll(urls);
                }
            }
        }

        return result;
    }

    /**
     * Reads the ad info value under key as a non-empty array of strings or as a single string.
     * Returns null for an empty key, a null ad or an empty string value.
     */
    private Set<String> parseThirdMonitorUrlFromAdInfo(String key, JSONObject adInfo) {
        if (TextUtils.isEmpty(key) || adInfo == null) {
            return null;
        }

        // Empty strings in the array are dropped, so an array of only empty strings gives an empty
        // set, not null.
        JSONArray thirdMonitorUrlJSONArray = adInfo.optJSONArray(key);
        if (CollectionUtils.isNotEmpty(thirdMonitorUrlJSONArray)) {
            Set<String> result = new HashSet<>();
            int len = thirdMonitorUrlJSONArray.length();
            for (int i = 0; i < len; i++) {
                String thirdMonitorUrl = thirdMonitorUrlJSONArray.optString(i);
                if (!TextUtils.isEmpty(thirdMonitorUrl)) {
                    result.add(thirdMonitorUrl);
                }
            }
            return result;
        } else {
            // Any value that is not a non-empty array is read through optString.
            String thirdMonitorUrl = adInfo.optString(key);
            if (!TextUtils.isEmpty(thirdMonitorUrl)) {
                Set<String> result = new HashSet<>();
                result.add(thirdMonitorUrl);
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the ad's ui_defualtPic value, or null when the key is absent or the object is null.
     */
    private String getDefaultPicUrl(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        } else {
            return jsonObject.optString(KEY_UI_DEFAULT_PIC, null);
        }
    }
}
