/*
 * Runs the plugin's public jobs end to end from the host side. Each test joins and inits an ad,
 * loads it from the shared AdServer, and checks the callbacks recorded in mCallbacks, the views
 * returned by getView and the tracks the server received. The server and its track log outlive
 * each test, so counts are taken before an action and compared as differences afterward. tracked
 * and called build the conditions that await polls, and drain runs before exact counts so that
 * queued tracks have been sent.
 */
package com.miui.zeus.chameleon.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.zeus.chameleon.common.plugin.api.IPluginBitmapCreator;
import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAd;
import com.miui.zeus.chameleon.engine.exception.ChameleonUiError;
import com.miui.zeus.utils.GlobalHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One test a job, each from the host's start: join, init, load against the stand-in.
 */
public class NativeAdJobsTest extends HostTestBase {

    /**
     * The wait ends once at least count matching tracks exist; callers pass a baseline plus one
     * and assert the exact count afterward where it matters.
     */
    private Callable<Boolean> tracked(final String part, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return countTracks(part) >= count;
            }
        };
    }

    /**
     * This tests membership, not a count, so an earlier identical callback also satisfies it.
     */
    private Callable<Boolean> called(final String callback) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return mCallbacks.contains(callback);
            }
        };
    }

    @Test
    public void joinReachesThePluginAndItsCallbacksReachTheHostListener() throws Exception {
        IPluginChameleonNativeAd ad = IPluginChameleonNativeAd.Joiner.join(getClass().getClassLoader());
        // Before init, the passback is null.
        assertNull(ad.getPassBack());
        ad = initAd("image-ad", "key-join");
        // Two requests go in one load, one for a tag the server has no ad for and one for a tag it
        // has, so a single call must produce both the success and the failure callback.
        ad.load("[{\"tagId\":\"no-such-ad\",\"keyId\":\"key-none\",\"extraParam\":\"\"},"
                + "{\"tagId\":\"image-ad\",\"keyId\":\"key-join\",\"extraParam\":\"\"}]");
        await(called("onAdLoadSucceeded"));
        await(called("onAdLoadFailed"));
    }

    @Test
    public void initRejectsAMissingContextAndTagIdAndReportsUpgradeAndActivity() throws Exception {
        // With no context, init fails with ERROR_1000; the joined call surfaces the plugin's
        // exception as the cause of an InvocationTargetException.
        GlobalHolder.setApplicationContext(null);
        assertInitFails(ChameleonUiError.ERROR_1000.ERROR_MSG, "image-ad");
        GlobalHolder.setApplicationContext(RuntimeEnvironment.getApplication());
        // With the context restored, an empty tag id fails with ERROR_1001.
        assertInitFails(ChameleonUiError.ERROR_1001.ERROR_MSG, "");

        // Zeroing the static mLastActive through reflection makes the chameleon_active outcome
        // independent of earlier tests in the JVM.
        Field lastActive = PluginChameleonNativeAdImpl.class.getDeclaredField("mLastActive");
        lastActive.setAccessible(true);
        lastActive.setLong(null, 0);
        int upgrades = countTracks("plugin_upgrade");
        int actives = countTracks("chameleon_active");
        initAd("image-ad", "key-init-1");
        initAd("image-ad", "key-init-2");
        drain();
        // Two inits at the same SDK version yield only one plugin_upgrade track.
        assertEquals(upgrades + 1, countTracks("plugin_upgrade"));
        // Changing the SDK version makes the next init report an upgrade again, while
        // chameleon_active stays at one more than before across all three inits.
        PluginConfig.setSdkVersion("5.1.0");
        initAd("image-ad", "key-init-3");
        drain();
        assertEquals(upgrades + 2, countTracks("plugin_upgrade"));
        assertEquals(actives + 1, countTracks("chameleon_active"));
    }

    private void assertInitFails(String message, String tagId) throws Exception {
        try {
            initAd(tagId, "key-init-error");
            // fail is reached only when init did not throw.
            fail();
        } catch (InvocationTargetException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }

    @Test
    public void loadReportsSuccessAndEachKindOfFailure() throws Exception {
        IPluginChameleonNativeAd notInited = IPluginChameleonNativeAd.Joiner.join(getClass().getClassLoader());
        // This instance has no listener, so no callback can be checked; the point is that load
        // before init returns without throwing.
        notInited.load("[{\"tagId\":\"image-ad\",\"keyId\":\"key-none\",\"extraParam\":\"\"}]");

        loadAd("image-ad", "key-load-ok");
        // Exactly one success callback arrives, with no extra failure.
        assertEquals(Arrays.asList("onAdLoadSucceeded"), mCallbacks);
        mCallbacks.clear();
        // Each of these two tags ends with a single failure callback and nothing else.
        loadAd("broken-ad", "key-load-broken");
        assertEquals(Arrays.asList("onAdLoadFailed"), mCallbacks);
        mCallbacks.clear();
        loadAd("nobody-ad", "key-load-nobody");
        assertEquals(Arrays.asList("onAdLoadFailed"), mCallbacks);

        mCallbacks.clear();
        int exceptions = countTracks("request_exception");
        // Nothing is expected to accept a connection on port 1 of localhost, so the request itself
        // fails and a request_exception track is sent.
        System.setProperty("chameleon.server.url", "http://localhost:1/ad");
        loadAd("image-ad", "key-load-unreachable");
        assertEquals(Arrays.asList("onAdLoadFailed"), mCallbacks);
        drain();
        assertEquals(exceptions + 1, countTracks("request_exception"));
    }

    @Test
    public void passbackIsTheAdsOnceLoaded() throws Exception {
        IPluginChameleonNativeAd ad = initAd("image-ad", "key-passback");
        assertNull(ad.getPassBack());
        ad.load("[{\"tagId\":\"image-ad\",\"keyId\":\"key-passback\",\"extraParam\":\"\"}]");
        await(called("onAdLoadSucceeded"));
        // After the load, the passback comes from the ad the server returned.
        assertEquals("passback-ad-1001", ad.getPassBack());
    }

    @Test
    public void viewShowsTheAdsTextAndImageThroughEitherCreator() throws Exception {
        IPluginChameleonNativeAd ad = initAd("image-ad", "key-view");
        try {
            // getView before a successful load throws IllegalStateException, wrapped by the joined
            // call.
            ad.getView(null, null);
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        ad.load("[{\"tagId\":\"image-ad\",\"keyId\":\"key-view\",\"extraParam\":\"\"}]");
        await(called("onAdLoadSucceeded"));

        View view = ad.getView(null, null);
        assertEquals("Stand-in image ad", find(view, TextView.class, false, 0).getText().toString());
        final ImageView image = find(view, ImageView.class, false, 0);
        // The image loads asynchronously, so await polls until a drawable is set.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });

        final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
        final Bitmap hostBitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // With a host bitmap creator, the plugin asks the host for the image by URL; the creator
        // records each URL and returns the same 3 by 2 bitmap.
        View hostView = ad.getView(null, new IPluginBitmapCreator() {
            public Bitmap getBitmap(String imageUrl) {
                requested.add(imageUrl);
                return hostBitmap;
            }

            public Bitmap getBitmap(String imageUrl, int height, int width) {
                return getBitmap(imageUrl);
            }
        });
        final ImageView hostImage = find(hostView, ImageView.class, false, 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hostImage.getDrawable() != null;
            }
        });
        assertEquals(hostBitmap, ((BitmapDrawable) hostImage.getDrawable()).getBitmap());
        // A single recorded URL, the ad's image file, shows the creator was asked once for that
        // view.
        assertEquals(Arrays.asList(sServer.base() + "/files/ad-image.png"), requested);
    }

    @Test
    public void impressionIsReportedOnceWhileTheMonitorRuns() throws Exception {
        IPluginChameleonNativeAd ad = loadAd("image-ad", "key-impress");
        int views = countTracks("third-party/view?ad=1001");
        // While paused, the monitor reports no impression even with the view shown and the looper
        // run for 200 ms.
        ad.pauseExposureMonitor();
        show(ad.getView(null, null));
        idle();
        assertEquals(0, count("onAdImpressed"));

        // Resuming lets the view already shown impress; a second view is then shown to check that
        // neither the impression nor the third-party view track repeats.
        ad.resumeExposureMonitor();
        await(called("onAdImpressed"));
        show(ad.getView(null, null));
        await(tracked("third-party/view?ad=1001", views + 1));
        // The check is greater than zero rather than exact because track records from other tests
        // stay on the server.
        assertTrue(countTracks("{\"e\":\"view\",\"ex\":\"passback-ad-1001\"") > 0);
        drain();
        // After drain there is still one impression callback and exactly one more third-party view
        // track than before.
        assertEquals(1, count("onAdImpressed"));
        assertEquals(views + 1, countTracks("third-party/view?ad=1001"));
    }

    @Test
    public void clickAndCloseReachTheListenerAndAreTracked() throws Exception {
        IPluginChameleonNativeAd ad = loadAd("image-ad", "key-click");
        View view = ad.getView(null, null);
        int clicks = countTracks("third-party/click?ad=1001");
        int closes = countTracks("third-party/close?ad=1001");
        // Clickable views 0 and 1 in tree order are taken as the ad body and the close control.
        find(view, View.class, true, 0).performClick();
        await(called("onAdClicked"));
        find(view, View.class, true, 1).performClick();
        await(called("onAdClosed"));
        await(tracked("third-party/close?ad=1001", closes + 1));
        // The close track was awaited first, and the click track is then expected to have risen by
        // exactly one.
        assertEquals(clicks + 1, countTracks("third-party/click?ad=1001"));
        assertTrue(countTracks("{\"e\":\"close\",\"ex\":\"passback-ad-1001\"") > 0);
    }

    @Test
    public void destroyDropsTheAdItsViewsAndCallbacks() throws Exception {
        IPluginChameleonNativeAd ad = loadAd("image-ad", "key-destroy");
        ViewGroup view = (ViewGroup) ad.getView(null, null);
        View click = find(view, View.class, true, 0);
        // After destroy, the passback is gone, the view is emptied, and a click on a detached
        // child reaches no callback.
        ad.destroy();
        assertNull(ad.getPassBack());
        assertEquals(0, view.getChildCount());
        click.performClick();
        idle();
        assertEquals(Arrays.asList("onAdLoadSucceeded"), mCallbacks);
        // A next scheduled time of zero means destroy left no pending main-looper tasks.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void diagnosisTracksFollowTheServersFlag() throws Exception {
        // With the server's diagnosis flag off, load and getView send no chameleon_diagnosis
        // track.
        sServer.setDiagnosis(false);
        int diagnosis = countTracks("chameleon_diagnosis");
        IPluginChameleonNativeAd ad = loadAd("image-ad", "key-diagnosis-off");
        ad.getView(null, null);
        drain();
        assertEquals(diagnosis, countTracks("chameleon_diagnosis"));

        sServer.setDiagnosis(true);
        mCallbacks.clear();
        int hits = countTracks("cache_hit");
        int viewLoads = countTracks("load_success");
        // With the flag on, one load and one view give exactly one cache_hit and one load_success
        // track.
        loadAd("image-ad", "key-diagnosis-on").getView(null, null);
        drain();
        assertEquals(hits + 1, countTracks("cache_hit"));
        assertEquals(viewLoads + 1, countTracks("load_success"));
    }

    @Test
    public void aLocalDebugTemplateReplacesTheDownloadedOne() throws Exception {
        // A file named after the tag in the app's chameleon_debug external files directory
        // replaces the downloaded template; this one lays out a single TextView.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("chameleon_debug");
        FileOutputStream out = new FileOutputStream(new File(dir, "image-ad"));
        out.write("{\"ui_layout\":{\"type\":\"TextView\",\"text\":\"Debug template\"}}".getBytes("UTF-8"));
        out.close();
        View view = loadAd("image-ad", "key-debug").getView(null, null);
        assertEquals("Debug template", find(view, TextView.class, false, 0).getText().toString());
    }
}
