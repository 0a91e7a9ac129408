/*
 * Plays a looping video ad in a frame that stacks a cover image, a play button and a volume toggle
 * over it, and reports playback milestones as tracking events. The network state picks the start
 * mode: on Wi-Fi the first scroll callback hides the overlays and plays, otherwise the video stays
 * paused behind the cover until the play button is tapped. setChameleonAdInfo and setParams can
 * arrive in either order, and whichever comes second loads the cover. Progress updates from the
 * player advance a TrackInfo kept per tag in a static map, so views with the same tag share it.
 * Leaving view or focus schedules a one-minute TrackInfo run that reports watch time and resets
 * the player, and coming back cancels it. A DestroyEventInfo for the tag posted on EventBus, or a
 * direct onDestroy call, tears everything down.
 */
package com.miui.zeus.chameleon.engine.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miui.zeus.chameleon.engine.IChameleonAdInfoReceiver;
import com.miui.zeus.chameleon.engine.IDestroyListener;
import com.miui.zeus.chameleon.engine.IPropertyReceiver;
import com.miui.zeus.chameleon.engine.R;
import com.miui.zeus.chameleon.engine.data.IChameleonAdInfo;
import com.miui.zeus.chameleon.engine.data.IDrawableCache;
import com.miui.zeus.chameleon.engine.event.DestroyEventInfo;
import com.miui.zeus.chameleon.engine.event.PostEvent;
import com.miui.zeus.chameleon.engine.event.ViewEventInfo;
import com.miui.zeus.chameleon.engine.exception.ChameleonRuntimeUIException;
import com.miui.zeus.chameleon.engine.exception.ChameleonUiError;
import com.miui.zeus.chameleon.engine.flow.ChameleonEngine;
import com.miui.zeus.chameleon.engine.property.PropertyMetaData;
import com.miui.zeus.chameleon.engine.ui.video.interfaces.IVideoListener;
import com.miui.zeus.chameleon.engine.utils.ViewUtils;
import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.PluginContextWrapper;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.analytics.AdEvent;
import com.miui.zeus.utils.concurrent.ThrowableCaughtRunnable;
import com.miui.zeus.utils.network.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频尺寸由视频本身尺寸和当前屏幕方向决定, 在onMeasure中计算
 */
public class CoverImageAdVideoView extends FrameLayout implements IPropertyReceiver, IChameleonAdInfoReceiver, IVideoListener, IDestroyListener {

    private static final String TAG = "CoverImageAdVideoView";

    /**
     * Extra key whose long value is the whole-second play position at which VIDEO_TIMER is posted;
     * -1 is used when it is absent.
     */
    private static final String VIDEO_SELF_TRACK_TIMES = "video_self_track_times";

    /**
     * Kept so that setChameleonAdInfo can load the cover if the URL came through setParams before
     * the ad info.
     */
    private String mCoverImgUrl;

    /**
     * A null or empty passback makes doTrack post nothing.
     */
    private String mPassback;

    private String mTagId;

    private ImageView mPlayView;

    private final PluginContextWrapper mPluginContextWrapper;

    private BaseAdVideoView mBaseAdVideoView;

    private ImageView mVolumeView;

    private ImageView mCoverView;

    private Drawable mOpenVolumeDrawable;

    private Drawable mCloseVolumeDrawable;

    private AudioManager mAudioManager;

    private static final String VOLUME_CHANGE_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private StateChangeListener mStateChangeListener;

    // 当时的屏幕方向, 屏幕旋转时修改
    private int mOrientation;

    /**
     * True until the first onScrollChanged of the video view, which only applies the network mode
     * and then clears it.
     */
    private boolean mIsNeedCheckNet = true;

    private IChameleonAdInfo mChameleonAdInfo;

    /**
     * Compared with the current whole second on each progress update; reset to -1 when an ad info
     * without a tag is set.
     */
    private long mSelfTrackTimePoint = -1;

    /**
     * Wi-Fi state at construction, then updated only when the connectivity receiver sees it
     * change.
     */
    private boolean mIsWifiCurrent;
    /**
     * While false, the focus and scroll callbacks skip the player handling and the one-minute
     * track. It starts true on Wi-Fi, and otherwise the play button sets it.
     */
    private boolean mStartAll;

    private static final int TWENTY_FIVE_PERCENT = 25;

    private static final int FIFTY_PERCENT = 50;

    private static final int SEVENTY_FIVE_PERCENT = 75;

    private static final int ONE_HUNDRED_PERCENT = 100;

    /**
     * Height factor used off Wi-Fi; the Wi-Fi branches pass 0.66667f directly.
     */
    private static final float HEIGHT_FACTOR_IN_NO_WIFI = 0.5f;

    private static final int START_PERCENT = 0;

    /**
     * Sorts below START_PERCENT, so the create-view event takes index 0 in the SparseArray.
     */
    private static final int CREATE_VIEW_VALUE = -1;

    private boolean mIsMute = true;

    /**
     * SparseArray keeps its keys sorted, so the index order is -1, 0, 25, 50, 75, 100, and a
     * TrackInfo index walks the events in that order.
     */
    private static final SparseArray<AdEvent> DO_TRACK_TIME_POINT = new SparseArray<>();

    /**
     * Static and keyed by tag id, so track state outlives a single view and is shared by every
     * instance with the same tag until onDestroy or TrackInfo.execute removes it.
     */
    private static Map<String, TrackInfo> sTrackInfoByTagId = new HashMap<>();

    static {
        DO_TRACK_TIME_POINT.put(CREATE_VIEW_VALUE, AdEvent.VIDEO_CREATE_VIEW);
        DO_TRACK_TIME_POINT.put(START_PERCENT, AdEvent.VIDEO_START);
        DO_TRACK_TIME_POINT.put(TWENTY_FIVE_PERCENT, AdEvent.VIDEO_Q1);
        DO_TRACK_TIME_POINT.put(FIFTY_PERCENT, AdEvent.VIDEO_Q2);
        DO_TRACK_TIME_POINT.put(SEVENTY_FIVE_PERCENT, AdEvent.VIDEO_Q3);
        DO_TRACK_TIME_POINT.put(ONE_HUNDRED_PERCENT, AdEvent.VIDEO_FINISH);
    }

    public CoverImageAdVideoView(Context context) {
        super(context);
        try {
            // Every resource and child view below comes from the plugin context, so failing to get
            // it aborts construction with ERROR_1002.
            mPluginContextWrapper = PluginContextWrapper.convertGlobalContextToPluginContext();
        } catch (Exception e) {
            throw new ChameleonRuntimeUIException(ChameleonUiError.ERROR_1002, e);
        }
        mOpenVolumeDrawable = mPluginContextWrapper.getPluginResources().getDrawable(R.drawable.video_volum_open);
        mCloseVolumeDrawable = mPluginContextWrapper.getPluginResources().getDrawable(R.drawable.video_volum_close);
        mAudioManager = (AudioManager) mPluginContextWrapper
                .getSystemService(Context.AUDIO_SERVICE);
        // onMeasure reads this orientation to decide whether to swap the video's width and height.
        mOrientation = mPluginContextWrapper.getPluginResources().getConfiguration().orientation;
        mIsWifiCurrent = NetworkUtils.isWifiAccessible(context);
        // On Wi-Fi, playback counts as let run from the start; off Wi-Fi it waits for the play
        // button.
        mStartAll = mIsWifiCurrent;

        // Children are added in this order and later ones draw on top: video, cover, play button,
        // volume button.
        initAdVideoView();
        initCoverView();
        initPlayView();
        initVolumeView();

        // Starts muted, so the volume view shows mOpenVolumeDrawable until the first toggle.
        setIsMute(true);
        setKeepScreenOn(true);
    }

    private void initAdVideoView() {
        AdVideoView adVideoTextureView = new AdVideoView(mPluginContextWrapper);
        mBaseAdVideoView = new BaseAdVideoView(mPluginContextWrapper) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                // The plain view focus handling always runs; the player's own handling and the
                // one-minute track run only once playback has been let start.
                super.onWindowFocusChangedForSuper(hasWindowFocus);

                if (!mStartAll) {
                    return;
                }

                super.onWindowFocusChangedForBaseAdVideoView(hasWindowFocus);

                // Regaining focus cancels the pending watch-time report and restores the saved
                // position; losing it schedules the report.
                if (hasWindowFocus) {
                    cancelOneMinuteTrack();
                } else {
                    startOneMinuteTrack();
                }
            }

            @Override
            public void onScrollChanged() {
                // 首次回调时只根据网络状态初始化
                if (mIsNeedCheckNet) {
                    changeByNet();
                    mIsNeedCheckNet = false;
                    return;
                }
                // After the first call, scroll checks matter only once playback has been let
                // start.
                if (!mStartAll) {
                    return;
                }
                super.onScrollChanged();

                // Scrolling fully out of view starts the one-minute countdown, and scrolling back
                // in cancels it and restores the position.
                if (ViewUtils.isVisible(this, 0)) {
                    cancelOneMinuteTrack();
                } else {
                    startOneMinuteTrack();
                }
            }
        };
        mBaseAdVideoView.setAdVideoView(adVideoTextureView);

        mBaseAdVideoView.setVideoListener(this);

        mBaseAdVideoView.setLooper(true);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(mBaseAdVideoView, params);
    }

    /**
     * 初始化播放按钮
     */
    private void initPlayView() {
        mPlayView = new ImageView(mPluginContextWrapper);

        Drawable playDrawable = mPluginContextWrapper.getPluginResources().getDrawable(R.drawable.ad_video_play);
        mPlayView.setImageDrawable(playDrawable);
        mPlayView.setScaleType(ImageView.ScaleType.CENTER);

        int backgroundColor = mPluginContextWrapper.getPluginResources().getColor(R.color.ad_video_play_background_color);
        mPlayView.setBackgroundColor(backgroundColor);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(mPlayView, params);

        // Tapping play hides the cover and the button, lets the focus and scroll handling run, and
        // unpauses the player.
        mPlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayView.setVisibility(GONE);
                mCoverView.setVisibility(View.GONE);
                mStartAll = true;

                mBaseAdVideoView.setPause(false);
            }
        });
    }

    private void initVolumeView() {
        mVolumeView = new ImageView(mPluginContextWrapper);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        int margin = mPluginContextWrapper.getPluginResources().getDimensionPixelSize(R.dimen.fifteen_dp);
        params.topMargin = margin;
        params.rightMargin = margin;

        addView(mVolumeView, params);

        mVolumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the system music stream rather than the player volume; while it is 0 the
                // click is ignored.
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // 系统音量为0时不切换
                if (0 == currentVolume) {
                    return;
                }

                // 变换声音
                if (mIsMute) {
                    // 有声音
                    setIsMute(!mIsMute);
                } else {
                    // 无声音
                    setIsMute(!mIsMute);
                }
            }
        });
    }

    /**
     * CENTER_CROP fills the whole frame with the cover and crops whatever overflows.
     */
    private void initCoverView() {
        mCoverView = new ImageView(mPluginContextWrapper);
        mCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(mCoverView, params);
    }

    /**
     * Applied once, on the first scroll callback. Wi-Fi hides the cover and the play button and
     * plays at height factor 0.66667. Otherwise it shows both and stays paused at factor 0.5.
     */
    private void changeByNet() {
        if (mIsWifiCurrent) {
            if (mCoverView != null) {
                mCoverView.setVisibility(GONE);
            }
            mPlayView.setVisibility(GONE);
            mBaseAdVideoView.setHeightFactor(0.66667f);
        } else {
            if (mCoverView != null) {
                mCoverView.setVisibility(View.VISIBLE);
            }
            mPlayView.setVisibility(VISIBLE);
            mBaseAdVideoView.setHeightFactor(HEIGHT_FACTOR_IN_NO_WIFI);
        }

        mBaseAdVideoView.setPause(!mIsWifiCurrent);
    }

    /**
     * Sends 0 or 1 to the player's setVolume and swaps the icon: muted shows mOpenVolumeDrawable,
     * unmuted mCloseVolumeDrawable.
     */
    private void setIsMute(boolean isMute) {
        mIsMute = isMute;

        int volume = mIsMute ? 0 : 1;

        mBaseAdVideoView.setVolume(volume);

        mVolumeView.setImageDrawable(mIsMute ? mOpenVolumeDrawable : mCloseVolumeDrawable);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Kept so that the next measure pass uses the new orientation.
        mOrientation = newConfig.orientation;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only an unconstrained height of 0 is derived from the video's aspect ratio. Example:
        // portrait, a 1280x720 video and width 1080 give 1080 * 720 / 1280 = 607, passed as
        // AT_MOST 607. Landscape swaps the two video dimensions.
        if (heightMode == MeasureSpec.UNSPECIFIED && height == 0) {
            int h = 0;
            int w = 0;
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                h = mBaseAdVideoView.getVideoWidthFromFile();
                w = mBaseAdVideoView.getVideoHeightFromFile();
            } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                h = mBaseAdVideoView.getVideoHeightFromFile();
                w = mBaseAdVideoView.getVideoWidthFromFile();
            }
            // With no video size yet, or an orientation that is neither landscape nor portrait, w
            // stays 0 and the normal measure runs, which also keeps the division from failing.
            if (w == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int actualHeight = (widthSize * h / w);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(actualHeight,
                    MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setChameleonAdInfo(IChameleonAdInfo chameleonAdInfo) {
        // Without a tag id there is nothing to key tracking on, so only the timer point is
        // cleared.
        if (chameleonAdInfo == null || TextUtils.isEmpty(chameleonAdInfo.getTagId())) {
            mSelfTrackTimePoint = -1;
            return;
        }
        // Setting the same tag again is a no-op, so tracking state and the EventBus registration
        // are not redone.
        if (TextUtils.equals(mTagId, chameleonAdInfo.getTagId())) {
            return;
        }
        // A new ad blocks startOneMinuteTrack until a cancel, such as from onPrepared or regaining
        // view, sets the flag again.
        mNeedStartOneMinuteTrack = false;

        mTagId = chameleonAdInfo.getTagId();
        mChameleonAdInfo = chameleonAdInfo;
        // Registration lets destroyHandler receive DestroyEventInfo; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            MLog.d(TAG, "Eventbus is regisitered successfully");
        }
        mSelfTrackTimePoint = chameleonAdInfo.getInfoFromExtra(VIDEO_SELF_TRACK_TIMES, -1L, long.class);
        mPassback = chameleonAdInfo.getPassback();
        // Handles the order where setParams delivered the cover URL before the ad info existed.
        if (!TextUtils.isEmpty(mCoverImgUrl)) {
            IDrawableCache drawableCache = chameleonAdInfo.getDrawableCache();
            if (drawableCache != null) {
                drawableCache.setSrcOrBackGround(true, mTagId, mCoverImgUrl, mCoverView);
            }
        }
        mConfigKey = ChameleonEngine.getInstance().getConfigkey(mTagId);
        createTrackInfoIfNeed();
    }

    @Override
    public <T> boolean setParams(PropertyMetaData propertyName, T realValue) {
        if (getContext() == null) {
            return false;
        }

        // Every property except the cover URL is handed to the player view unchanged.
        if (propertyName != PropertyMetaData.VIDEO_COVER_BITMAP) {
            return mBaseAdVideoView.setParams(propertyName, realValue);
        }

        String coverImgUrl = (String) realValue;
        if (TextUtils.isEmpty(coverImgUrl)) {
            return false;
        }
        // The same URL again returns true without reloading.
        if (TextUtils.equals(mCoverImgUrl, coverImgUrl)) {
            return true;
        }

        mCoverImgUrl = coverImgUrl;
        // Without ad info there is no drawable cache yet, so the URL waits for setChameleonAdInfo.
        if (mChameleonAdInfo == null) {
            return true;
        }
        IDrawableCache drawableCache = mChameleonAdInfo.getDrawableCache();
        if (drawableCache != null) {
            drawableCache.setSrcOrBackGround(true, mTagId, mCoverImgUrl, mCoverView);
        }
        return true;
    }

    private TrackInfo createTrackInfoIfNeed() {
        // On a miss it creates the entry and binds it to this view's current player, so a later
        // view with the same tag reuses the first view's TrackInfo.
        TrackInfo trackInfo = sTrackInfoByTagId.get(mTagId);
        if (trackInfo == null) {
            trackInfo = new TrackInfo(mTagId, mBaseAdVideoView);
            sTrackInfoByTagId.put(mTagId, trackInfo);
        }
        return trackInfo;
    }

    /**
     * Converts millisecond positions to whole seconds by integer division, adds the elapsed
     * seconds to the total watch time, then reports any due events in key order.
     */
    private void invokePlayPositionUpdateEvent(boolean isRePlay, int lastPosition, int currentPosition, int duration) {
        TrackInfo trackInfo = createTrackInfoIfNeed();
        final int lastSecond = lastPosition / TimeUtils.ONE_SECOND_IN_MS;
        final int currentSecond = currentPosition / TimeUtils.ONE_SECOND_IN_MS;
        final int durationSecond = duration / TimeUtils.ONE_SECOND_IN_MS;
        trackInfo.mTotalPlayTimes += (currentSecond - lastSecond);

        // Once every point has been reported, the next update resets the index to 0 and reports
        // nothing, so the update after that starts the sequence again with create-view.
        if (trackInfo.mCurrentTimePointIndex >= DO_TRACK_TIME_POINT.size()) {
            trackInfo.mCurrentTimePointIndex = 0;
            return;
        }

        // 上报创建View
        if (trackInfo.mCurrentTimePointIndex == 0) {
            // Index 0 holds the create-view key -1, so it is reported on the first update of each
            // cycle.
            doTrack(DO_TRACK_TIME_POINT.valueAt(trackInfo.mCurrentTimePointIndex));
            ++trackInfo.mCurrentTimePointIndex;
            MLog.d(TAG, "do the track of " +
                    "the create view.");
        }

        //广告时间戳
        if (currentSecond == mSelfTrackTimePoint) {
            // Whole seconds are compared with the extra value, so a 2500 ms position matches a
            // point of 2.
            doTrack(AdEvent.VIDEO_TIMER);
        }

        int percent = DO_TRACK_TIME_POINT.keyAt(trackInfo.mCurrentTimePointIndex);
        AdEvent adEvent = DO_TRACK_TIME_POINT.valueAt(trackInfo.mCurrentTimePointIndex);

        // 上报开始播放
        if (percent == START_PERCENT && lastSecond <= 0 && currentSecond >= 1) {
            // Start is posted when play crosses the first whole second, for example from 800 ms to
            // 1200 ms.
            doTrack(adEvent);
            ++trackInfo.mCurrentTimePointIndex;
            MLog.d(TAG, "do the track of " +
                    "the start playing the video" +
                    " at least one second.");
        }

        // 上报播放百分比. Before one second of play no point is due, so start waits for it.
        int currentPercent = currentSecond < 1 ? START_PERCENT - 1 : (int) ((float) currentSecond / durationSecond * ONE_HUNDRED_PERCENT);
        // Example: a 20 s duration at 10 s gives 50, so the Q1 and Q2 points are due if the index
        // is at 25. A duration under one second makes durationSecond 0; the float division then
        // gives infinity, which casts to Integer.MAX_VALUE and makes every remaining point due. A
        // replay forces 100.
        doVideoTrack(isRePlay ? ONE_HUNDRED_PERCENT : currentPercent, trackInfo);

        MLog.d(TAG, "Current time is " + currentSecond +
                " ,last time is " + lastSecond + " , isReplay is " +
                isRePlay + " , current index" + " " + trackInfo.mCurrentTimePointIndex);
    }

    /**
     * Advances the shared index while the next key is at or below the percent, posting each event
     * once. It stops at the first key above it, so -1 posts nothing beyond create-view.
     */
    private void doVideoTrack(int currentPercent, TrackInfo trackInfo) {
        if (trackInfo == null) {
            return;
        }
        final int len = DO_TRACK_TIME_POINT.size();
        for (; trackInfo.mCurrentTimePointIndex < len;) {
            int percent = DO_TRACK_TIME_POINT.keyAt(trackInfo.mCurrentTimePointIndex);
            AdEvent adEvent = DO_TRACK_TIME_POINT.valueAt(trackInfo.mCurrentTimePointIndex);
            if (percent > currentPercent) {
                break;
            }
            doTrack(adEvent);
            ++trackInfo.mCurrentTimePointIndex;
        }
    }

    /**
     * Each event is posted on EventBus as a TRACK ViewEventInfo carrying the current ad info.
     */
    private void doTrack(AdEvent adEvent) {
        if (adEvent == null || TextUtils.isEmpty(mPassback)) {
            return;
        }
        EventBus.getDefault().post(new ViewEventInfo.Builder().
                setChameleonAdInfo(mChameleonAdInfo).setAdEvent(adEvent).
                setPostEvent(PostEvent.TRACK.getValue()).build());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only once per attach cycle, for system volume changes and connectivity
        // changes.
        if (mStateChangeListener == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(VOLUME_CHANGE_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mStateChangeListener = new StateChangeListener();

            mPluginContextWrapper.registerReceiver(mStateChangeListener, intentFilter);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mStateChangeListener != null) {
            try {
                mPluginContextWrapper.unregisterReceiver(mStateChangeListener);
                // The field is cleared only after a successful unregister; if it throws, it stays
                // set and the next attach does not register again.
                mStateChangeListener = null;
            } catch (Exception e) {
                MLog.e(TAG, "Unregister receiver failed.", e);
            }
        }
    }

    /**
     * Needs an existing TrackInfo, playback let run, and a prior cancel that set the flag. It
     * re-posts the TrackInfo one minute out on the UI handler and saves the position.
     */
    private void startOneMinuteTrack() {
        TrackInfo trackInfo = sTrackInfoByTagId.get(mTagId);
        if (trackInfo == null || !mStartAll) {
            return;
        }
        if (!mNeedStartOneMinuteTrack) {
            return;
        }
        GlobalHolder.getUIHandler().removeCallbacks(trackInfo);
        GlobalHolder.getUIHandler().postDelayed(trackInfo, TimeUtils.ONE_MINUTE_IN_MS);
        MLog.d(TAG, "Send one minute Track for tagId[" + mTagId + "], TrackInfo is " + trackInfo);

        saveSeekPosition();
        // Clearing the flag keeps repeated scroll or focus-loss callbacks from pushing the
        // one-minute deadline back.
        mNeedStartOneMinuteTrack = false;
    }

    /**
     * Acts only once per start, since the flag is already true after a cancel. It restores the
     * saved position before removing the pending run.
     */
    private void cancelOneMinuteTrack() {
        if (mNeedStartOneMinuteTrack) {
            return;
        }
        mNeedStartOneMinuteTrack = true;
        restoreSeekPosition();

        TrackInfo trackInfo = sTrackInfoByTagId.get(mTagId);
        if (trackInfo == null) {
            return;
        }
        GlobalHolder.getUIHandler().removeCallbacks(trackInfo);
    }

    private void restoreSeekPosition() {
        TrackInfo trackInfo = sTrackInfoByTagId.get(mTagId);
        if (trackInfo == null) {
            return;
        }
        // A fresh TrackInfo holds 0, which passes this check, so the first restore seeks to 0;
        // afterward -1 means nothing is saved.
        if (trackInfo.mNeedSeekPosition < 0) {
            return;
        }
        mBaseAdVideoView.seekPosition(trackInfo.mNeedSeekPosition);
        trackInfo.mNeedSeekPosition = -1;
    }

    private void saveSeekPosition() {
        TrackInfo trackInfo = sTrackInfoByTagId.get(mTagId);
        if (trackInfo != null) {
            int currentTime = mBaseAdVideoView.getCurrentPlayTime();
            // Only a positive play time is stored, so an earlier saved position is not overwritten
            // by 0.
            if (currentTime > 0) {
                trackInfo.mNeedSeekPosition = currentTime;
            }
        }
    }

    @Override
    public void onPlayPositionUpdate(boolean isReplay, int prePosition, int currentPosition, int duration) {
        invokePlayPositionUpdateEvent(isReplay, prePosition, currentPosition, duration);
    }

    @Override
    public void surfaceCreate() {

    }

    @Override
    public void surfaceDestroy() {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        doTrack(AdEvent.VIDEO_FAIL);
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 如果开始播放视频, 就不在继续发送时间到点的监测链
        cancelOneMinuteTrack();
    }

    private String mConfigKey;

    @Override
    public void onDestroy(String tagId, int index) {
        if (!TextUtils.equals(tagId, mTagId)) {
            return;
        }

        cancelOneMinuteTrack();
        sTrackInfoByTagId.remove(mTagId);

        // After this mBaseAdVideoView is null, so later receiver callbacks return early.
        removeViews();

        if (EventBus.getDefault().isRegistered(this)) {
            MLog.d(TAG, "onDestroy, Eventbus has been regisitered, so unregister it now");
            EventBus.getDefault().unregister(this);
        }

        MLog.d(TAG, "onDestroy, finish destroy successfully");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void destroyHandler(DestroyEventInfo destroyEventInfo) {
        if (destroyEventInfo == null) {
            return;
        }

        String tagId = destroyEventInfo.getTagId();
        MLog.d(TAG, "Step in method destroyHandler, tagId is " + tagId);
        onDestroy(tagId, 0);
    }

    private void removeViews() {
        removeAllViews();
        mBaseAdVideoView.removeAllViews();
        mBaseAdVideoView = null;
    }

    /**
     * True once a cancel has happened and no start has followed; it is the gate that makes start
     * and cancel alternate.
     */
    private boolean mNeedStartOneMinuteTrack;

    /**
     * A Runnable posted on the UI handler one minute after the ad leaves view or focus. Progress
     * updates also use it to hold the per-tag event index, watch time and saved position.
     */
    private class TrackInfo extends ThrowableCaughtRunnable {

        /**
         * Index into DO_TRACK_TIME_POINT of the next event to report.
         */
        private int mCurrentTimePointIndex;

        /**
         * Whole seconds summed from progress updates; only a positive total is reported as watch
         * time.
         */
        private int mTotalPlayTimes;

        private String mTagId;

        private BaseAdVideoView mBaseAdVideoView;

        // 需要seekPosition的时间
        private int mNeedSeekPosition;


        public TrackInfo(String tagId, BaseAdVideoView baseAdVideoView) {
            super(TAG, "Check the task for do track failed.");
            mTagId = tagId;
            mBaseAdVideoView = baseAdVideoView;
        }

        @Override
        protected void execute() throws Exception {
            TrackInfo trackInfo = sTrackInfoByTagId.remove(mTagId);
            if (trackInfo != null && trackInfo.mTotalPlayTimes > 0) {
                // 将观看时间发送出去
                EventBus.getDefault().post(new ViewEventInfo.Builder().
                        setChameleonAdInfo(mChameleonAdInfo).
                        setAdEvent(AdEvent.VIDEO_SHOW_TIME).
                        setPostEvent(PostEvent.TRACK.getValue()).build());
            }
            // Resets the player bound when this TrackInfo was created, which may belong to the
            // first view with this tag.
            if (mBaseAdVideoView != null) {
                mBaseAdVideoView.reset();
            }
        }
    }

    private class StateChangeListener extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // After onDestroy the player is gone, though the receiver stays until detach.
            if (intent == null || mBaseAdVideoView == null) {
                return;
            }
            // Any system volume change sets mute from the music stream level, replacing the user's
            // toggle: 0 mutes, anything else unmutes.
            if (TextUtils.equals(intent.getAction(), VOLUME_CHANGE_ACTION)) {
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (0 == currentVolume) {
                    mVolumeView.setImageDrawable(mOpenVolumeDrawable);
                    setIsMute(true);
                } else {
                    mVolumeView.setImageDrawable(mCloseVolumeDrawable);
                    setIsMute(false);
                }

            } else if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only a real change of Wi-Fi state goes on, and then only the height factor
                // follows it; the cover, play button and pause state are left as they are.
                boolean isWifiAccessible = NetworkUtils.isWifiAccessible(context);
                if (mIsWifiCurrent != isWifiAccessible) {
                    mIsWifiCurrent = isWifiAccessible;
                } else {
                    return;
                }

                if (mIsWifiCurrent) {
                    mBaseAdVideoView.setHeightFactor(0.66667f);
                } else {
                    mBaseAdVideoView.setHeightFactor(HEIGHT_FACTOR_IN_NO_WIFI);
                }
            }
        }
    }
}
