/*
 * Drives the plug-in end to end under Robolectric: starts a local AdServer and points system
 * properties at its ad and track paths, then joins, loads and shows an image ad and a video ad in
 * one activity, clicks views, destroys both ads and prints what was recorded. Every listener
 * callback appends its tag-prefixed name to one shared list. waitFor polls that list's text while
 * advancing the main looper and sleeping, so each step waits for the callback the previous step
 * should cause. The steps run strictly in order, because each one needs the views or callbacks of
 * the one before.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAd;
import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAdListener;
import com.miui.zeus.chameleon.plugin.PluginConfig;
import com.miui.zeus.utils.GlobalHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.AdServer;

/**
 * The host's part, run by Robolectric as the Android host: joins the plug-in, loads the stand-in's
 * ads, shows and taps them, destroys them, and prints what comes back. Not a test: it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Callback names such as "image-ad onAdClicked", in arrival order. It is a synchronized list
     * so that waitFor's toString and the listener's add do not interleave.
     */
    private final List<String> mCallbacks = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, new File("stubs"));
        server.start();
        System.setProperty("chameleon.server.url", server.base() + "/ad");
        System.setProperty("zeus.track.url", server.base() + "/track");
        // The device's player: Robolectric's stands in, and is told that each video lasts 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Duration 4000 ms with a preparation delay of 0 ms, for every data source.
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        // Set before the first show, so the plug-in's PluginConfig holds the host's versions
        // instead of empty strings when an ad is joined.
        GlobalHolder.setApplicationContext(RuntimeEnvironment.getApplication());
        PluginConfig.setSdkVersion("5.0.0");
        PluginConfig.setSdkJoinerApiVersion("1");

        // setup takes the activity through create, start and resume, and window focus is given as
        // well, so the content views hang in a resumed, focused window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(content);

        IPluginChameleonNativeAd imageAd = show("image-ad", content);
        System.out.println("passback: " + imageAd.getPassBack());
        // Without a tag prefix this matches any tag's impression, since waitFor searches for a
        // substring. Only the image ad exists at this point.
        waitFor("onAdImpressed");
        List<View> clickable = new ArrayList<>();
        findClickable(content, clickable);
        // findClickable walks the tree parent first, so indexes 0 and 1 are the first two views
        // with click listeners in template order. This run expects the first to report a click and
        // the second a close.
        clickable.get(0).performClick();
        waitFor("onAdClicked");
        clickable.get(1).performClick();
        waitFor("onAdClosed");

        IPluginChameleonNativeAd videoAd = show("video-ad", content);
        // The tag prefix keeps the image ad's earlier impression from satisfying this wait.
        waitFor("video-ad onAdImpressed");
        System.out.println("view tree:");
        print(content, "  ");

        imageAd.destroy();
        videoAd.destroy();
        // Gives the events caused by destroy time to arrive before the callbacks and tracks are
        // printed.
        idle(500);
        System.out.println("callbacks: " + mCallbacks);
        System.out.println("tracks recorded by the stand-in:");
        for (String track : server.tracks()) {
            System.out.println("  " + track);
        }
        server.stop();
    }

    private IPluginChameleonNativeAd show(final String tagId, ViewGroup content) throws Exception {
        // Each show joins its own ad instance through the test's class loader.
        IPluginChameleonNativeAd ad = IPluginChameleonNativeAd.Joiner.join(getClass().getClassLoader());
        ad.init(tagId, "config-" + tagId, "key-" + tagId, new IPluginChameleonNativeAdListener() {
            public void onAdLoadSucceeded() { callback(tagId + " onAdLoadSucceeded"); }
            public void onAdLoadFailed() { callback(tagId + " onAdLoadFailed"); }
            public void onAdImpressed() { callback(tagId + " onAdImpressed"); }
            public void onAdClicked() { callback(tagId + " onAdClicked"); }
            public void onAdClosed() { callback(tagId + " onAdClosed"); }
        });
        // For "image-ad" this sends
        // [{"tagId":"image-ad","keyId":"key-image-ad","extraParam":"example"}], whose keyId
        // matches the key passed to init.
        ad.load("[{\"tagId\":\"" + tagId + "\",\"keyId\":\"key-" + tagId + "\",\"extraParam\":\"example\"}]");
        // "onAdLoad" is a prefix of both onAdLoadSucceeded and onAdLoadFailed, so either result
        // ends the wait. The view is added in both cases.
        waitFor(tagId + " onAdLoad");
        content.addView(ad.getView(null, null));
        return ad;
    }

    private void callback(String name) {
        System.out.println("callback: " + name);
        mCallbacks.add(name);
    }

    private void waitFor(String callback) throws Exception {
        // At most 500 rounds of 20 ms, which is about 10 s of looper time. If the text never
        // appears, the loop returns without an error.
        for (int i = 0; i < 500 && !mCallbacks.toString().contains(callback); i++) {
            idle(20);
        }
    }

    /**
     * Advances Robolectric's main-looper clock and runs the tasks that become due, then sleeps in
     * real time so that work on other threads can progress too.
     */
    private static void idle(int ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    private static void findClickable(View view, List<View> out) {
        if (view.hasOnClickListeners()) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findClickable(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // An anonymous class has an empty simple name, so its superclass is printed instead.
        Class<?> type = view.getClass().isAnonymousClass() ? view.getClass().getSuperclass() : view.getClass();
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + type.getSimpleName() + text + shown);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
