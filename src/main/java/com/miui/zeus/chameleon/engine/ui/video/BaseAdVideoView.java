/*
 * Hosts the view of an IAdVideoView inside a FrameLayout and drives its playback. It pauses or
 * starts the video whenever window focus or scroll visibility changes. An inner wrapper forwards
 * every player callback to an external IVideoListener and reports progress once per whole second.
 * The MediaPlayer arrives through onPrepared and is dropped on surfaceDestroy; volume and position
 * are cached in fields so a newly prepared player gets them back. setAdVideoView must run first,
 * since setPause, seekPosition and reset call the hosted view without a null check.
 */
package com.miui.zeus.chameleon.engine.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.miui.zeus.chameleon.engine.IPropertyReceiver;
import com.miui.zeus.chameleon.engine.property.PropertyMetaData;
import com.miui.zeus.chameleon.engine.ui.video.interfaces.IAdVideoView;
import com.miui.zeus.chameleon.engine.ui.video.interfaces.IVideoListener;
import com.miui.zeus.chameleon.engine.utils.ViewUtils;
import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.TaskRunner;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.android.VideoUtils;
import com.miui.zeus.utils.concurrent.ThrowableCaughtRunnable;

import java.io.IOException;

class BaseAdVideoView extends FrameLayout
        implements
            ViewTreeObserver.OnScrollChangedListener,
            IPropertyReceiver {
	private static final String TAG = "BaseAdViedoView";
    /**
     * Hosted player, null until setAdVideoView; setParams and the visibility check do nothing
     * while it is null.
     */
    private IAdVideoView mAdVideoView;
    /** 占视频高宽的比率 */
    private float mHeightFactor = 0.66667f;
    /** 是否暂停 */
    private volatile boolean mIsPause = false;
    /** 视频的本来的高度 */
    private int mVideoHeightFromFile;
    /** 视频的本来的宽度 */
    private int mVideoWidthFromFile;
    /** 当前的音量 */
    private float mCurrentVolume = 0.0f;
    /** 当前得视频播放位置，单位为： 毫秒 */
    private int mCurrentPosition;
    /**
     * Registered on the hosted view as its listener; also owns the polling task that tracks
     * progress.
     */
    private VideoListenerImpl mVideoListenerImpl = new VideoListenerImpl();
    /** 是否循环播放 */
    private boolean mIsLooper;
    /**
     * Last URI accepted by setParams, reloaded by reset and by the looping fallback in
     * onCompletion.
     */
    private Uri mUri;
    /**
     * Set by onPrepared and cleared by surfaceDestroy; while null, reads fall back to the cached
     * fields.
     */
    private MediaPlayer mMediaPlayer;

    public BaseAdVideoView(Context context) {
        super(context);
        // The task is an inner class, so it needs this outer instance and is created here rather
        // than in the field initializer.
        mVideoListenerImpl.mUpdatePlayPositionTask = new UpdatePlayPositionTask();
    }

    void onWindowFocusChangedForSuper(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Gaining focus does not simply start playback but re-runs the visibility check; losing focus
     * always pauses.
     */
    void onWindowFocusChangedForBaseAdVideoView(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            pauseOrStartVideoByVisible();
        } else {
            setPause(true);
        }
    }

    /**
     * 设置播放的音量
     * 
     * @param volume
     */
    void setVolume(float volume) {
        // An equal value is ignored; a new value is stored even with no player, and setMediaPlayer
        // applies it once one is prepared.
        if (volume == mCurrentVolume) {
            return;
        }
        mCurrentVolume = volume;
        if (mMediaPlayer != null) {
            // 均衡左右声道
            mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
        }
    }

    /**
     * 获取当前播放的时间
     * 
     * @return MediaPlayer 不存在返回最后停止的时间，否则返回当前播放的时间
     */
    int getCurrentPlayTime() {
        // With no player, returns the position last cached by the polling task (0 after reset); an
        // IllegalStateException from the player falls back the same way.
        try {
            return mMediaPlayer == null ? mCurrentPosition : mMediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            MLog.d(TAG, "A illegal state for getCurrentPlayTime");
        } catch (Exception e) {
            MLog.e(TAG, "Get current play time failed.", e);
        }
        return mCurrentPosition;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        onWindowFocusChangedForSuper(hasWindowFocus);
        onWindowFocusChangedForBaseAdVideoView(hasWindowFocus);
    }

    @Override
    public void onScrollChanged() {
        pauseOrStartVideoByVisible();
    }

    private void pauseOrStartVideoByVisible() {
        if (mAdVideoView == null) {
            return;
        }

        // The threshold depends on the current state: mHeightFactor while paused, 1 -
        // mHeightFactor while playing (0.66667 versus 0.33333 by default), so resuming and pausing
        // use different visibility levels.
        mIsPause = !ViewUtils.isVisible(this, mIsPause ? mHeightFactor : (1 - mHeightFactor));
        // 窗口没有焦点时也暂停
        mIsPause |= !hasWindowFocus();
        // Runs even when the state is unchanged, so startVideo or pauseVideo and the tracking post
        // repeat on every scroll event.
        setPause(mIsPause);
        invalidate();
    }

    /**
     * 设置占视频展示框中高宽的比例
     * 
     * @param heightFactor
     */
    public void setHeightFactor(float heightFactor) {
        // Not range-checked; the visibility check uses both this value and 1 minus it.
        mHeightFactor = heightFactor;
    }

    /** {@inheritDoc} */
    @Override
    public <T> boolean setParams(PropertyMetaData propertyName, T realValue) {
        if (mAdVideoView == null) {
            return false;
        }

        // A property that yields no URI returns false without touching the current playback.
        mUri = UIVideoUtil.getVideoFileUriFromProperties(propertyName, realValue);
		if (mUri == null) {
			return false;
		}
    	// The file is read on the background handler, and requestLayout is posted back to this
    	// view afterwards; until then the size getters return the previous values (0 at first).
    	GlobalHolder.getBackgroundHandler().post(
    			new ThrowableCaughtRunnable(TAG, "Get the size of video from the video file failed.") {
					@Override
					protected void execute() throws Exception {
						mVideoHeightFromFile = VideoUtils.getVideoHeight(mUri);
	                    mVideoWidthFromFile = VideoUtils.getVideoWidth(mUri);
	                    BaseAdVideoView.this.post(new ThrowableCaughtRunnable(TAG, "") {
							
							@Override
							protected void execute() throws Exception {
								BaseAdVideoView.this.requestLayout();
							}
						});
					}
				});
        try {
            // 设置视频媒体URI
            mAdVideoView.stopAndRelease();
            mAdVideoView.setVideoUri(mUri);
            return true;
        } catch (Exception e) {
            MLog.e(TAG,
                    "could not set the uri of the video.", e);
            return false;
        }
    }

    public void setLooper(boolean isLooper) {
        mIsLooper = isLooper;
    }

    public void setAdVideoView(IAdVideoView adVideoView) {
        mAdVideoView = adVideoView;
        if (mAdVideoView != null) {
            // Each non-null call adds the view as another child; passing null only clears the
            // reference.
            addView(mAdVideoView.getVideoView(), generateDefaultLayoutParams());
            adVideoView.setVideoListener(mVideoListenerImpl);
        }
    }

    /**
     * 设置VideoListener对象
     * 
     * @param iVideoListener
     */
    public void setVideoListener(IVideoListener iVideoListener) {
        mVideoListenerImpl.mVideoListener = iVideoListener;
    }

    /**
     * 设置暂停或者开始，并且停止或启动播放进度的更新
     * 
     * @param isPause 是否暂停，true 暂停，否则开始
     */
    public void setPause(boolean isPause) {
        // Tracking stops before pausing, and the video starts before tracking resumes, so the
        // first poll can see the player running.
        if (isPause) { // 暂停的时候，停止更新播放进度
            stopTrackPlayPosition();
            mAdVideoView.pauseVideo();
        } else {
            mAdVideoView.startVideo();
            startTrackPlayPosition();
        }
    }

    /** 重新启动更新当前播放进度的UpdatePlayPositionTask */
    private void startTrackPlayPosition() {
        if (mVideoListenerImpl == null || mVideoListenerImpl.mUpdatePlayPositionTask == null) {
            return;
        }
        GlobalHolder.getBackgroundHandler().post(mVideoListenerImpl.mUpdatePlayPositionTask);
    }

    /** 停止更新当前播放进度的UpdatePlayPositionTask */
    private void stopTrackPlayPosition() {
        if (mVideoListenerImpl == null || mVideoListenerImpl.mUpdatePlayPositionTask == null) {
            return;
        }
        GlobalHolder.getBackgroundHandler().removeCallbacks(mVideoListenerImpl.mUpdatePlayPositionTask);
    }

    /**
     * 直接跳转到指定的位置进行播放
     * 
     * @param msec
     */
    public void seekPosition(int msec) {
        // Negative offsets are dropped; 0 is passed through and rewinds.
        if (msec < 0) {
            return;
        }
        mAdVideoView.seekPosition(msec);
    }

    /** 获取视频的高度 */
    public int getVideoHeightFromFile() {
        return mVideoHeightFromFile;
    }

    /** 获取视频的宽度 */
    public int getVideoWidthFromFile() {
        return mVideoWidthFromFile;
    }

    /** 复位这个视频控件，保证这个控件可以被复用 */
    public void reset() {
        // Replaces the polling task and zeroes the cached position, then reloads the same URI so
        // the view can be reused.
        if (mVideoListenerImpl != null) {
            mVideoListenerImpl.resetUpdatePlayPositionTask();
        }

        mAdVideoView.stopAndRelease();
        try {
            mAdVideoView.setVideoUri(mUri);
        } catch (IOException e) {
            MLog.e(TAG, "Could not set video uri when reset.", e);
        }
    }

    /**
     * Ignores the same instance; a new player is sought to the cached position and given the
     * cached volume.
     */
    private void setMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer == mMediaPlayer) {
            return;
        }
        mMediaPlayer = mediaPlayer;
        if (mMediaPlayer != null) {
            seekPosition(mCurrentPosition);
            // 均衡左右声道
            mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
        }
    }

    /** 获取当前的视频的进度，并通知监听器 */
    private class UpdatePlayPositionTask extends ThrowableCaughtRunnable {
        private int mLastPosition;

        public UpdatePlayPositionTask() {
            super(TAG, "Check the position of the video failed.");
        }

        @Override
        protected void execute() throws Exception {
            // Stops itself once the player is gone or playback is paused.
            if (mMediaPlayer == null || mIsPause) {
                stopTrackPlayPosition();
                return;
            }
            // Re-posted without delay, so it keeps running on the background handler until it is
            // stopped.
            startTrackPlayPosition();
            try {
                if (!mMediaPlayer.isPlaying()) {
                    return;
                }
            } catch (IllegalStateException e) {
                MLog.d(TAG, "A illegal state for UpdatePlayPositionTask");
                return;
            }
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            int position = mCurrentPosition;
            int lastPosition = mLastPosition;
            boolean isReplay = false;
            // A backward jump of more than one second counts as a replay. For example, going from
            // 14.2 s to 0.3 s is reported as a step from 0 to one second.
            if (position < lastPosition && Math.abs(lastPosition - position) > TimeUtils.ONE_SECOND_IN_MS) {
                isReplay = true;
                position = TimeUtils.ONE_SECOND_IN_MS;
                lastPosition = 0;
            }
            // Compares whole-second buckets. Going from 2900 ms to 3050 ms gives 3 − 2 = 1 and
            // fires; going from 3050 ms to 3950 ms gives 0 and does not.
            if (position / TimeUtils.ONE_SECOND_IN_MS - lastPosition / TimeUtils.ONE_SECOND_IN_MS >= 1) {
                final int finalLastPosition = lastPosition;
                final int finalPosition = position;
                final boolean finalReplay = isReplay;
                TaskRunner.runOnMainThread(new ThrowableCaughtRunnable(TAG, "Invoke onPlayPositionUpdate method failed.") {

                    @Override
                    protected void execute() throws Exception {
                        // The player may have been cleared between the post and this run on the
                        // main thread.
                        if (mMediaPlayer == null)
                            return;
                        mVideoListenerImpl.onPlayPositionUpdate(finalReplay, finalLastPosition, finalPosition,
                                mMediaPlayer.getDuration());
                    }
                });
                // Stores the raw position, not the replay-adjusted one, and does so only when a
                // tick fires.
                mLastPosition = mCurrentPosition;
            }
        }
    }

    class VideoListenerImpl implements IVideoListener {

        private IVideoListener mVideoListener;
        private UpdatePlayPositionTask mUpdatePlayPositionTask;
        /**
         * Whether looping was applied to the current player; it is set in onPrepared or on the
         * first completion.
         */
        private boolean mIsSetLooper = false;

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mVideoListener != null) {
                mVideoListener.onCompletion(mp);
            }
            // Completion is always forwarded first; looping is applied here only if onPrepared
            // failed to apply it.
            if (mp == null || mIsSetLooper) {
                return;
            }


			try {

				mp.setLooping(mIsLooper);

				mIsSetLooper = true;

			} catch (IllegalStateException e) {
				// If the player rejects setLooping, it is released, and the URI is reloaded only
				// when looping is wanted.
				try {
					mAdVideoView.stopAndRelease();
					if (BaseAdVideoView.this.mIsLooper) {
						mAdVideoView.setVideoUri(mUri);
					}
				} catch (Exception e2) {
					MLog.e(TAG, "could not set the uri of the video.", e2);
				}
			}
			return;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            setMediaPlayer(mp);
            // The player is stored immediately, but forwarding onPrepared, setting looping and the
            // visibility check that starts or pauses playback run 200 ms later on the UI handler.
            GlobalHolder.getUIHandler().postDelayed(new ThrowableCaughtRunnable(TAG,
                    "Call prepared for baseAdVideoView failed") {

                @Override
                protected void execute() throws Exception {
                    if (mMediaPlayer == null)
                        return;
                    if (mVideoListener != null) {
                        mVideoListener.onPrepared(mMediaPlayer);
                    }
                    try {
                        mMediaPlayer.setLooping(mIsLooper);
                        mIsSetLooper = true;
                    } catch (IllegalStateException e) {
                        mIsSetLooper = false;
                    }
                    onScrollChanged();
                }

            }, 200);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returns the external listener's result, or false when none is set.
            if (mVideoListener != null) {
                return mVideoListener.onError(mp, what, extra);
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mVideoListener != null) {
                return mVideoListener.onInfo(mp, what, extra);
            }
            return false;
        }

        /**
         * Called from reset; the old task's pending posts are removed before it is replaced.
         */
        private void resetUpdatePlayPositionTask() {
            stopTrackPlayPosition();
            mUpdatePlayPositionTask = new UpdatePlayPositionTask();
            mCurrentPosition = 0;
        }

        @Override
        public void onPlayPositionUpdate(boolean isReplay, int prePosition, int currentPosition, int duration) {
            if (mVideoListener != null) {
                mVideoListener.onPlayPositionUpdate(isReplay, prePosition, currentPosition, duration);
            }
        }

        @Override
        public void surfaceCreate() {
            if (mVideoListener != null) {
                mVideoListener.surfaceCreate();
            }
        }

        @Override
        public void surfaceDestroy() {
            if (mVideoListener != null) {
                mVideoListener.surfaceDestroy();
            }

            // Once the surface is gone, polling stops and the player is dropped, so
            // getCurrentPlayTime returns the cached position.
            stopTrackPlayPosition();
            mMediaPlayer = null;
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so scrolling triggers the
        // visibility check only while the view is in a window.
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }
}
