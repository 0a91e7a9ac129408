/*
 * Joins a MediaPlayer with this TextureView's Surface, and the two can arrive in either order.
 * setVideoUri attaches the surface if it already exists, and onSurfaceTextureAvailable attaches it
 * to a player that already exists. The playback controls act only after onPrepared sets
 * mIsPrepared; setVideoUri and stopAndRelease clear it again. Player and surface events are passed
 * on to the IVideoListener when one is set.
 */
package com.miui.zeus.chameleon.engine.ui.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.miui.zeus.chameleon.engine.ui.video.interfaces.IAdVideoView;
import com.miui.zeus.chameleon.engine.ui.video.interfaces.IVideoListener;

import java.io.IOException;

/**
 * Plays one MediaPlayer on a TextureView. The player is prepared asynchronously; the surface is
 * attached once the texture is available.
 */
public class AdVideoView extends TextureView implements IAdVideoView, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {
    private IVideoListener mVideoListener;
    private MediaPlayer mMediaPlayer;
    /**
     * Guards start, pause and seek, which MediaPlayer rejects with IllegalStateException before it
     * is prepared.
     */
    private boolean mIsPrepared;
    private Surface mSurface;

    public AdVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public View getVideoView() {
        return this;
    }

    @Override
    public void setVideoListener(IVideoListener videoListener) {
        mVideoListener = videoListener;
    }

    @Override
    public void setVideoUri(Uri uri) throws IOException {
        // Any earlier player is released first, so the view holds only one player at a time.
        stopAndRelease();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setDataSource(getContext(), uri);
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        // Returns at once; onPrepared sets mIsPrepared later.
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void startVideo() {
        // A start while the video is already playing is skipped.
        if (mIsPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void pauseVideo() {
        if (mIsPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void seekPosition(int msec) {
        if (mIsPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void stopAndRelease() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Clearing the field makes the surface callbacks skip the player until a new one is
            // created.
            mMediaPlayer = null;
        }
        mIsPrepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        if (mVideoListener != null) {
            mVideoListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mVideoListener != null) {
            mVideoListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Without a listener this returns false, so the error counts as unhandled and MediaPlayer
        // goes on to call onCompletion.
        return mVideoListener != null && mVideoListener.onError(mp, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return mVideoListener != null && mVideoListener.onInfo(mp, what, extra);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Kept in a field so that a player created later can take it in setVideoUri.
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        if (mVideoListener != null) {
            mVideoListener.surfaceCreate();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mVideoListener != null) {
            mVideoListener.surfaceDestroy();
        }
        if (mMediaPlayer != null) {
            // The player is detached before the surface is released, so it never renders into a
            // released surface.
            mMediaPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
