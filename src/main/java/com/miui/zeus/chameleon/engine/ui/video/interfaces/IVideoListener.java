package com.miui.zeus.chameleon.engine.ui.video.interfaces;

import android.media.MediaPlayer;

/**
 * Told of a video view's player and surface.
 */
public interface IVideoListener {
    void onPrepared(MediaPlayer mp);

    void onCompletion(MediaPlayer mp);

    boolean onError(MediaPlayer mp, int what, int extra);

    boolean onInfo(MediaPlayer mp, int what, int extra);

    /**
     * Positions in ms; isReplay when playback went back to the start.
     */
    void onPlayPositionUpdate(boolean isReplay, int prePosition, int currentPosition, int duration);

    void surfaceCreate();

    void surfaceDestroy();
}
