/*
 * Plays video ads through the full host flow, using Robolectric's media player shadow and its
 * network and audio services. loadAd fetches the video-ad tag, find locates the
 * CoverImageAdVideoView, and show attaches the video's grandparent to an Activity with window
 * focus. The child indexes used here are 0 for the player view, 1 for the cover, 2 for the play
 * control and 3 for the volume icon. stopPlaying hides the view and fires the player's scroll
 * listener so that position updates stop before the assertions that follow.
 */
package com.miui.zeus.chameleon.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAd;
import com.miui.zeus.chameleon.engine.R;
import com.miui.zeus.chameleon.engine.ui.video.CoverImageAdVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

public class VideoAdJobTest extends HostTestBase {

    /** Robolectric's player stands in for the device's: each video lasts 4 s. */
    static void fourSecondVideos() {
        // The provider applies to every data source and gives a 4000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
    }

    static int iconOf(ViewGroup video) {
        // getCreatedFromResId gives the resource the volume icon's drawable came from, which tests
        // compare against the open and closed icons.
        return shadowOf(((ImageView) video.getChildAt(3)).getDrawable()).getCreatedFromResId();
    }

    /** Hides the view so that its player pauses and stops following the position. */
    static void stopPlaying(View video) {
        // The scroll callback is invoked by hand so the player reacts to the new visibility
        // without a real scroll.
        video.setVisibility(View.GONE);
        ((ViewTreeObserver.OnScrollChangedListener) ((ViewGroup) video).getChildAt(0)).onScrollChanged();
    }

    @Test
    public void videoShowsCoverWithoutWifiPlaysOnTapAndTracksProgress() throws Exception {
        fourSecondVideos();
        IPluginChameleonNativeAd ad = loadAd("video-ad", "key-video");
        final CoverImageAdVideoView video = find(ad.getView(null, null), CoverImageAdVideoView.class, false, 0);
        show((View) video.getParent().getParent());
        // No Wi-Fi network is set in this test, so the cover and play control stay visible.
        idle();
        final View cover = video.getChildAt(1);
        View play = video.getChildAt(2);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());

        final int starts = countTracks("\"e\":\"video_start\"");
        // The tap hides the cover at once, but the video_start track arrives later, so await
        // compares against the count taken before the tap.
        play.performClick();
        assertEquals(View.GONE, cover.getVisibility());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return countTracks("\"e\":\"video_start\"") > starts;
            }
        });
        stopPlaying(video);

        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // At volume 5 on the music stream the icon is open, and tapping it switches to the closed
        // icon.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertEquals(R.drawable.video_volum_open, iconOf(video));
        video.getChildAt(3).performClick();
        assertEquals(R.drawable.video_volum_close, iconOf(video));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // After the volume is set to 0 and the volume change is broadcast, the icon is back to the
        // open one.
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(R.drawable.video_volum_open, iconOf(video));

        mCallbacks.clear();
        // A second ad with the same tag is shown before the first is destroyed.
        IPluginChameleonNativeAd second = loadAd("video-ad", "key-video-2");
        CoverImageAdVideoView shown = find(second.getView(null, null), CoverImageAdVideoView.class, false, 0);
        show((View) shown.getParent().getParent());
        ad.destroy();
        idle();
        // Destroying the first ad empties its video's children.
        assertEquals(0, video.getChildCount());
        // The destroy event reaches every view of the tag, and this one is still shown.
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(0, shown.getChildCount());
    }

    @Test
    public void withWifiTheVideoPlaysAtOnceWithoutCover() throws Exception {
        // A connected Wi-Fi active network makes the video play without a tap.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fourSecondVideos();
        IPluginChameleonNativeAd ad = loadAd("video-ad", "key-video-wifi");
        final CoverImageAdVideoView video = find(ad.getView(null, null), CoverImageAdVideoView.class, false, 0);
        show((View) video.getParent().getParent());
        // The baseline is taken after show, so await needs a video_create_view track beyond those
        // already on the server.
        final int creates = countTracks("\"e\":\"video_create_view\"");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return countTracks("\"e\":\"video_create_view\"") > creates;
            }
        });
        stopPlaying(video);
        // When playing on Wi-Fi, the cover and play control are both gone.
        assertEquals(View.GONE, video.getChildAt(1).getVisibility());
        assertEquals(View.GONE, video.getChildAt(2).getVisibility());
        ad.destroy();
    }
}
