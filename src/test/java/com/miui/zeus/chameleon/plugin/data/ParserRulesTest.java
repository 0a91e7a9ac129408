/*
 * Checks ChameleonPluginDataParser against ads built in code and templates served by a second
 * AdServer from a temporary directory. serveTemplates writes three templates once per JVM. ad
 * builds one ad whose template URL points at that server and whose assets point at files on the
 * shared server. parse wraps the ads in an adInfos answer, runs the parser with the given
 * requests, and waits until the expected number of onFinish calls. Results are read back by
 * request key through ChameleonPluginDataManager and ResourceManager.
 */
package com.miui.zeus.chameleon.plugin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miui.zeus.chameleon.common.plugin.api.ChameleonRequestParam;
import com.miui.zeus.chameleon.plugin.AdInfoParsedListener;
import com.miui.zeus.chameleon.plugin.HostTestBase;
import com.miui.zeus.utils.analytics.AdEvent;
import com.miui.zeus.utils.cache.ResourceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.AdServer;

/**
 * The parser's rules: resource key paths, third-party urls, and matching ads to requests.
 */
public class ParserRulesTest extends HostTestBase {
    /**
     * The field is static, like sServer, so the templates are written and served once for all
     * tests in the JVM.
     */
    private static AdServer sTemplates;
    /**
     * Keys passed to onFinish and onAdEmpty, synchronized since the parser may call back from
     * other threads.
     */
    private final List<String> mFinished = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mEmpty = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void serveTemplates() throws Exception {
        if (sTemplates == null) {
            // The nanoTime suffix gives each run a fresh directory, so no template from an earlier
            // run is served.
            File root = new File(System.getProperty("java.io.tmpdir"), "parser-rules-" + System.nanoTime());
            new File(root, "files").mkdirs();
            // In paths.json, assets:url reads url from each element of the assets array, and
            // imgUrls names a key the ad lacks; the view monitor paths name two keys and click
            // names none.
            write(root, "paths.json", "{\"ui_resourceUrls\":[\"assets:url\",\"imgUrls\"],\"ui_layout\":{},"
                    + "\"third_monitor_urls\":{\"view\":[\"viewUrls\",\"oneUrl\"],\"click\":[]}}");
            // empty-key.json has an empty key between the colons, and missing-key.json names a
            // field the assets lack; both make the parser reject the ad.
            write(root, "empty-key.json", "{\"ui_resourceUrls\":[\"assets::url\"]}");
            write(root, "missing-key.json", "{\"ui_resourceUrls\":[\"assets:link\"]}");
            sTemplates = new AdServer(0, root);
            sTemplates.start();
        }
    }

    private static void write(File root, String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, "files/" + name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private JSONObject ad(String tagId, String template) throws Exception {
        String file = sServer.base() + "/files/";
        // The ad's id is its tag plus -id; viewUrls is an array and oneUrl a single string, and
        // the view monitor paths gather both into one set.
        return new JSONObject().put("tagId", tagId).put("id", tagId + "-id")
                .put("sdkAdDetail", new JSONObject().put("templateUrl", sTemplates.base() + "/files/" + template))
                .put("assets", new org.json.JSONArray().put(new JSONObject().put("url", file + "ad-image.png"))
                        .put(new JSONObject().put("url", file + "ad-video.mp4")))
                .put("viewUrls", new org.json.JSONArray().put("v1").put("v2")).put("oneUrl", "v3");
    }

    private void parse(final int finishes, List<ChameleonRequestParam> requests, JSONObject... ads) throws Exception {
        // The ads keep the order given, which decides how they are matched to requests.
        JSONObject answer = new JSONObject().put("adInfos", new org.json.JSONArray(Arrays.asList(ads)));
        new ChameleonPluginDataParser().parseChameleonAdInfo(answer, new AdInfoParsedListener() {
            public void onFinish(String keyId) {
                mFinished.add(keyId);
            }

            public void onAdEmpty(String keyId) {
                mEmpty.add(keyId);
            }
        }, requests);
        // Only finishes are waited on; onAdEmpty calls are not counted here.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return mFinished.size() >= finishes;
            }
        });
    }

    private static List<ChameleonRequestParam> requests(String... tagIdsAndKeys) {
        List<ChameleonRequestParam> requests = new ArrayList<>();
        // Arguments come as tag id and key pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tagIdsAndKeys.length; i += 2) {
            requests.add(new ChameleonRequestParam(tagIdsAndKeys[i], tagIdsAndKeys[i + 1], ""));
        }
        return requests;
    }

    @Test
    public void arraysFanOutAndAMissingImgUrlsIsNoError() throws Exception {
        parse(1, requests("paths", "key-paths"), ad("paths", "paths.json"));
        // Both asset URLs are downloaded and mapped to local paths, and the missing imgUrls key
        // still lets the ad finish.
        assertTrue(ChameleonPluginDataManager.hasChameleonNativeAdInfo("key-paths"));
        ResourceManager resources = ResourceManager.getInstance(RuntimeEnvironment.getApplication());
        assertNotNull(resources.getLocalPath(sServer.base() + "/files/ad-image.png"));
        assertNotNull(resources.getLocalPath(sServer.base() + "/files/ad-video.mp4"));
    }

    @Test
    public void anEmptyOrMissingKeyRejectsTheAd() throws Exception {
        parse(2, requests("empty", "key-empty", "missing", "key-missing"),
                ad("empty", "empty-key.json"), ad("missing", "missing-key.json"));
        // Each rejected ad still counts toward the two finishes but stores no ad info for its key.
        assertFalse(ChameleonPluginDataManager.hasChameleonNativeAdInfo("key-empty"));
        assertFalse(ChameleonPluginDataManager.hasChameleonNativeAdInfo("key-missing"));
    }

    @Test
    public void thirdPartyUrlsAreCollectedByEvent() throws Exception {
        parse(1, requests("urls", "key-urls"), ad("urls", "paths.json"));
        ChameleonNativeAdInfo info = (ChameleonNativeAdInfo) ChameleonPluginDataManager.getChameleonAdInfo("key-urls");
        // VIEW gathers v1 and v2 from the viewUrls array and v3 from oneUrl, CLICK's empty path
        // list gives an empty set, and CLOSE, absent from the template, gives null.
        assertEquals(new HashSet<>(Arrays.asList("v1", "v2", "v3")), info.getThirdMonitorUrlsByAdEvent(AdEvent.VIEW));
        assertEquals(new HashSet<String>(), info.getThirdMonitorUrlsByAdEvent(AdEvent.CLICK));
        assertNull(info.getThirdMonitorUrlsByAdEvent(AdEvent.CLOSE));
    }

    @Test
    public void adsTakeRequestsInOrderAndUnmatchedRequestsAreEmpty() throws Exception {
        // Three requests meet four ads: the first two dup ads take key-dup-1 and key-dup-2 in
        // order, the third dup has no request left, other matches nothing, and gone gets no ad, so
        // it is reported empty.
        parse(2, requests("dup", "key-dup-1", "dup", "key-dup-2", "gone", "key-gone"),
                ad("dup", "paths.json"), ad("dup", "paths.json"), ad("dup", "paths.json"), ad("other", "paths.json"));
        assertEquals(Arrays.asList("key-gone"), mEmpty);
        // The pause gives any extra finish time to arrive, so the size check below would catch a
        // third.
        Thread.sleep(300);
        assertEquals(new HashSet<>(Arrays.asList("key-dup-1", "key-dup-2")), new HashSet<>(mFinished));
        assertEquals(2, mFinished.size());
    }
}
