/*
 * Base for Robolectric tests that act as the host app. Before each test it makes sure one shared
 * local AdServer is running, points the ad and track URLs at it through system properties, and
 * sets the application context and SDK versions. Subclasses use initAd or loadAd to join the
 * plugin through IPluginChameleonNativeAd.Joiner, with listener callbacks recorded by name in
 * mCallbacks. The other helpers wait on asynchronous work or inspect results: await and idle step
 * the main looper in virtual time while sleeping in real time, drain flushes TaskRunner's single
 * executor, and countTracks and find look at the server's received tracks and the view tree.
 */
package com.miui.zeus.chameleon.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAd;
import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAdListener;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.TaskRunner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.AdServer;

/**
 * Does the host's part: the stand-in server, the context and SDK versions, join and init.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /**
     * The field is static so the server started for the first test serves every later test in the
     * JVM; this class does not stop it.
     */
    protected static AdServer sServer;
    /**
     * The list is synchronized because listener callbacks may arrive on other threads while tests
     * read it.
     */
    protected final List<String> mCallbacks = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startHost() throws Exception {
        // Only the first test creates and starts the server, and later tests reuse it.
        if (sServer == null) {
            sServer = new AdServer(0, new File("stubs"));
            sServer.start();
        }
        // Diagnosis is reset on each time because a test may turn it off, and the server outlives
        // that test.
        sServer.setDiagnosis(true);
        // System properties are JVM-wide, so a test that points the ad URL elsewhere is undone
        // here before the next test.
        System.setProperty("chameleon.server.url", sServer.base() + "/ad");
        System.setProperty("zeus.track.url", sServer.base() + "/track");
        GlobalHolder.setApplicationContext(RuntimeEnvironment.getApplication());
        PluginConfig.setSdkVersion("5.0.0");
        PluginConfig.setSdkJoinerApiVersion("1");
    }

    /**
     * Matches are collected in depth-first preorder and index picks among them; too few matches
     * throws IndexOutOfBoundsException.
     */
    protected static <T extends View> T find(View root, Class<T> type, boolean clickable, int index) {
        List<View> views = new ArrayList<>();
        collect(root, type, clickable, views);
        return type.cast(views.get(index));
    }

    /** Shows view in an Activity that has window focus. */
    protected static ActivityController<Activity> show(View view) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.get().setContentView(view);
        // Returns the controller after granting window focus, which focus-dependent view code
        // needs.
        return controller.windowFocusChanged(true);
    }

    protected int count(String callback) {
        // Counting over a copy avoids iterating the synchronized list while a callback thread adds
        // to it.
        return Collections.frequency(new ArrayList<>(mCallbacks), callback);
    }

    protected IPluginChameleonNativeAd initAd(String tagId, String adKeyId) throws Exception {
        IPluginChameleonNativeAd ad = IPluginChameleonNativeAd.Joiner.join(getClass().getClassLoader());
        // Each callback records only its own name, so tests can compare the list against expected
        // call sequences.
        ad.init(tagId, "config-" + tagId, adKeyId, new IPluginChameleonNativeAdListener() {
            public void onAdLoadSucceeded() { mCallbacks.add("onAdLoadSucceeded"); }
            public void onAdLoadFailed() { mCallbacks.add("onAdLoadFailed"); }
            public void onAdImpressed() { mCallbacks.add("onAdImpressed"); }
            public void onAdClicked() { mCallbacks.add("onAdClicked"); }
            public void onAdClosed() { mCallbacks.add("onAdClosed"); }
        });
        return ad;
    }

    /** Joins, inits and loads tagId, and waits for the load's callback. */
    protected IPluginChameleonNativeAd loadAd(String tagId, String adKeyId) throws Exception {
        IPluginChameleonNativeAd ad = initAd(tagId, adKeyId);
        // The load argument is a JSON array holding one request for this tag and key, with an
        // empty extraParam.
        ad.load("[{\"tagId\":\"" + tagId + "\",\"keyId\":\"" + adKeyId + "\",\"extraParam\":\"\"}]");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Any callback ends the wait, success or failure, which is why callers clear
                // mCallbacks before a second load.
                return !mCallbacks.isEmpty();
            }
        });
        return ad;
    }

    /** Runs the main looper until condition holds, for 10 s at most. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall time while each round advances the looper 20 ms of virtual time;
        // the sleep gives background threads real time to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for 200 ms. */
    protected static void idle() throws Exception {
        // Ten rounds of 20 ms move the looper 200 ms of virtual time and take about 100 ms of real
        // time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Waits until every track queued so far has been sent. */
    protected static void drain() throws Exception {
        // Each empty task completes only after everything queued before it on the single executor;
        // each further round covers one more level of tasks queued by tasks that were running.
        for (int i = 0; i < 3; i++) {
            TaskRunner.SINGLE_EXECUTOR.submit(new Runnable() {
                public void run() {
                }
            }).get();
        }
    }

    protected static int countTracks(String part) {
        int count = 0;
        for (String track : sServer.tracks()) {
            // A track counts when it contains part as a substring, so a short part can match
            // several kinds of track.
            count += track.contains(part) ? 1 : 0;
        }
        return count;
    }

    /** Adds to out each view under view that is a type and, when clickable, has a click listener. */
    protected static void collect(View view, Class<?> type, boolean clickable, List<View> out) {
        // With clickable false any view of the type matches, and with true only those that have a
        // click listener.
        if (type.isInstance(view) && (!clickable || view.hasOnClickListeners())) {
            out.add(view);
        }
        // A view that is not a group ends the loop at once, and groups are walked child by child
        // in order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, clickable, out);
        }
    }
}
