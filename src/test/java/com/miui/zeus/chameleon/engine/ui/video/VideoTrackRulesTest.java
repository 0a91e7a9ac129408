/*
 * Drives CoverImageAdVideoView directly with position updates and checks which AdEvents it posts
 * on the EventBus. Each test registers this instance before building a view with tag id
 * video-rules, and unregisters after destroying it. onEvent keeps only events for that tag. play
 * clears the list, reports one position step for a 4000 ms video and returns a copy, so each
 * assertion sees the events of a single step.
 */
package com.miui.zeus.chameleon.engine.ui.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.miui.zeus.chameleon.engine.event.ViewEventInfo;
import com.miui.zeus.chameleon.plugin.HostTestBase;
import com.miui.zeus.chameleon.plugin.data.ChameleonNativeAdInfo;
import com.miui.zeus.utils.analytics.AdEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.miui.zeus.utils.analytics.AdEvent.*;

/**
 * The video view's progress tracks, from the position updates that its player view reports.
 */
public class VideoTrackRulesTest extends HostTestBase {
    /**
     * The list is synchronized so that adds from the subscriber cannot interleave with the clear
     * and the copy in play.
     */
    private final List<AdEvent> mEvents = Collections.synchronizedList(new ArrayList<AdEvent>());
    private CoverImageAdVideoView mVideo;

    @Subscribe
    public void onEvent(ViewEventInfo info) {
        // The tag filter matters because other views may post on the shared default EventBus.
        if ("video-rules".equals(info.getChameleonAdInfo().getTagId())) {
            mEvents.add(info.getAdEvent());
        }
    }

    @Before
    public void createView() throws Exception {
        // Registering first lets events posted while the view is set up reach onEvent as well.
        EventBus.getDefault().register(this);
        mVideo = new CoverImageAdVideoView(RuntimeEnvironment.getApplication());
        mVideo.setChameleonAdInfo(new ChameleonNativeAdInfo("video-rules", null, new JSONObject("{\"ex\":\"pb\"}"),
                new JSONObject(), null, new JSONObject("{\"video_self_track_times\":2}"), "key-video-rules"));
    }

    @After
    public void destroyView() {
        mVideo.onDestroy("video-rules", 0);
        EventBus.getDefault().unregister(this);
    }

    private List<AdEvent> play(boolean isReplay, int last, int current) {
        mEvents.clear();
        // The last argument is the video's length; with 4000 ms, the step to 1000 yields Q1 and
        // the step to 2000 yields Q2.
        mVideo.onPlayPositionUpdate(isReplay, last, current, 4000);
        // A copy is returned so that later clears cannot empty a list that is still under
        // assertion.
        return new ArrayList<>(mEvents);
    }

    @Test
    public void eachPointIsTrackedOnceInOrderAndAgainAfterTheCycle() {
        assertEquals(Arrays.asList(VIDEO_CREATE_VIEW, VIDEO_START, VIDEO_Q1), play(false, 0, 1000));
        // The timer event arrives together with Q2 on the step from 1000 to 2000.
        assertEquals(Arrays.asList(VIDEO_TIMER, VIDEO_Q2), play(false, 1000, 2000));
        assertEquals(Arrays.asList(VIDEO_Q3, VIDEO_FINISH), play(false, 2000, 4000));
        // After the finish, a replay from the start reports nothing, and the next ordinary update
        // begins a fresh cycle with the same first three events.
        assertEquals(Arrays.asList(), play(true, 0, 1000));
        assertEquals(Arrays.asList(VIDEO_CREATE_VIEW, VIDEO_START, VIDEO_Q1), play(false, 0, 1000));
    }

    @Test
    public void theStartWaitsForOneSecondOfPlay() {
        // 500 ms of play is short of the one second needed, so only the view creation is tracked;
        // crossing 1000 ms then yields the start and Q1 together.
        assertEquals(Arrays.asList(VIDEO_CREATE_VIEW), play(false, 0, 500));
        assertEquals(Arrays.asList(VIDEO_START, VIDEO_Q1), play(false, 500, 1000));
    }

    @Test
    public void aReplayReportsEveryPointNotYetReported() {
        play(false, 0, 1000);
        // The replay update catches up on Q2, Q3 and the finish even though its position only
        // reaches 1000.
        assertEquals(Arrays.asList(VIDEO_Q2, VIDEO_Q3, VIDEO_FINISH), play(true, 0, 1000));
    }

    @Test
    public void anErrorIsTrackedAsAFailure() {
        // onError posts VIDEO_FAIL by itself, with no create or start event before it.
        mVideo.onError(null, 1, 0);
        assertEquals(Arrays.asList(VIDEO_FAIL), mEvents);
    }

    @Test
    public void watchTimeIsTrackedAMinuteAfterTheViewLosesFocus() {
        play(false, 0, 2000);
        // Child 2 is the control clicked to start play, and child 0 is the player view whose
        // window focus is toggled.
        mVideo.getChildAt(2).performClick();
        View player = mVideo.getChildAt(0);
        player.onWindowFocusChanged(true);
        // Losing focus after having it starts the wait for the watch-time event.
        player.onWindowFocusChanged(false);
        // Clearing here drops the events from the earlier play and click, so only the delayed
        // event is counted.
        mEvents.clear();
        // The main looper advances in virtual time: 59 s is just short of a minute, so nothing is
        // posted, and 2 s more crosses it and VIDEO_SHOW_TIME appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(Arrays.asList(), mEvents);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(VIDEO_SHOW_TIME), mEvents);
    }
}
