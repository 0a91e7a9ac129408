/*
 * getVideoView gives the View to add to a layout, setVideoUri loads a video, and the other calls
 * control playback and release.
 */
package com.miui.zeus.chameleon.engine.ui.video.interfaces;

import android.net.Uri;
import android.view.View;

import java.io.IOException;

/**
 * A view that plays one video.
 */
public interface IAdVideoView {
    View getVideoView();

    void setVideoListener(IVideoListener videoListener);

    void setVideoUri(Uri uri) throws IOException;

    void startVideo();

    void pauseVideo();

    void seekPosition(int msec);

    void stopAndRelease();
}
