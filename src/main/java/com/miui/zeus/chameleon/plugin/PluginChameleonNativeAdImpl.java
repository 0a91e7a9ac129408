/*
 * Ties one native ad slot to the chameleon engine: init registers the caller's listener and an
 * engine flow under an ad key, load asks ChameleonAdServer for ad data and reports success or
 * failure, and getView builds the ad view from the stored ad info. A MonitorImpressTask for each
 * ad key polls the view on the UI handler. Once the view has window focus and is visible, the task
 * sends the VIEW tracking request and posts an IMPRESS event on the default EventBus.
 * dispatchListener receives those view events, drops ones for other ad keys, forwards ad events to
 * the listener on the UI thread and sends tracking for track events. init must run before load and
 * destroy, and destroy undoes its registrations; version-change and daily-active reports go
 * through a shared-preferences store on a background executor.
 */
package com.miui.zeus.chameleon.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.chameleon.common.plugin.api.IPluginBitmapCreator;
import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAd;
import com.miui.zeus.chameleon.common.plugin.api.IPluginChameleonNativeAdListener;
import com.miui.zeus.chameleon.common.plugin.api.JoinerAPIConfig;
import com.miui.zeus.chameleon.engine.api.IAdInternalListener;
import com.miui.zeus.chameleon.engine.api.IBitmapInternalCreator;
import com.miui.zeus.chameleon.engine.data.IChameleonAdInfo;
import com.miui.zeus.chameleon.engine.event.DestroyEventInfo;
import com.miui.zeus.chameleon.engine.event.PostEvent;
import com.miui.zeus.chameleon.engine.event.ViewEventInfo;
import com.miui.zeus.chameleon.engine.exception.ChameleonUiError;
import com.miui.zeus.chameleon.engine.flow.ChameleonEngine;
import com.miui.zeus.chameleon.engine.utils.ViewUtils;
import com.miui.zeus.chameleon.plugin.data.ChameleonPluginDataManager;
import com.miui.zeus.chameleon.plugin.diagnosis.DiagnosisTrackUtils;
import com.miui.zeus.chameleon.plugin.server.ChameleonAdServer;
import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.PluginContextWrapper;
import com.miui.zeus.utils.SharedPreferencesWrapper;
import com.miui.zeus.utils.TaskRunner;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.analytics.AdEvent;
import com.miui.zeus.utils.analytics.TrackUtils;
import com.miui.zeus.utils.android.BitmapUtils;
import com.miui.zeus.utils.cache.ResourceManager;
import com.miui.zeus.utils.concurrent.ThrowableCaughtRunnable;
import com.miui.zeus.utils.network.NetworkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one ad key, while several instances can share the process and the default
 * EventBus, so shared lookups are keyed by mAdKeyId.
 */
public final class PluginChameleonNativeAdImpl implements IPluginChameleonNativeAd {
    private static final String CHAMELEON_PLUGIN_MONITOR = "chameleon_plugin_monitor";
    private static final String EVENT_PLUGIN_UPGRADE = "plugin_upgrade";
    private static final String EVENT_CHAMELEON_ACTIVE = "chameleon_active";
    private static final String PLUGIN_VERSION = "pluginVersion";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String PLUGIN_JOINER_VERSION = "pluginJoinerVersion";
    private static final String SDK_JOINER_VERSION = "sdkJoinerVersion";
    private static final String ACTIVE_TIME = "activeTime";
    private static final String TAG = "PluginChameleonNativeAdImpl";
    /**
     * Shared by all instances: time of the last active report, kept in memory so the preference is
     * only read while this value is zero or below.
     */
    private static long mLastActive;
    private String mTagId;  //tagId
    private View mAdView;  //广告view
    /**
     * Key under which this instance's listener, engine flow, parsed ad info and impress task are
     * stored; view events carrying another key are ignored.
     */
    private String mAdKeyId;
    /**
     * Set by pauseExposureMonitor and cleared by resumeExposureMonitor; while it is true getView
     * does not start impression polling.
     */
    private boolean mIsBackground;//页面生命周期
    private String mConfigKey;
    /**
     * Points at the map's task for mAdKeyId, so pause and resume act on the same task that getView
     * posted.
     */
    private MonitorImpressTask mMonitorImpressTask; // 负责曝光检测。
    /**
     * Created in init and nulled in destroy; load treats a missing wrapper or listener as init not
     * having run.
     */
    private AdInternalListenerWrapper mAdInternalListenerWrapper;
    //key:mAdKeyId
    private Map<String, MonitorImpressTask> mMonitorImpressTaskMap = new HashMap<>();

    @Override
    public void init(String tagId, String configKey, String adKeyId, final IPluginChameleonNativeAdListener listener) {
        // Fails fast with IllegalArgumentException when the application context is missing or
        // tagId is empty, before any state is stored or registered.
        if (GlobalHolder.getApplicationContext() == null) {
            ChameleonUiError.ERROR_1000.printError(TAG);
            throw new IllegalArgumentException(ChameleonUiError.ERROR_1000.ERROR_MSG);
        }

        if (TextUtils.isEmpty(tagId)) {
            ChameleonUiError.ERROR_1001.printError(TAG);
            throw new IllegalArgumentException(ChameleonUiError.ERROR_1001.ERROR_MSG);
        }

        mTagId = tagId;
        mAdKeyId = adKeyId;
        mConfigKey = configKey;
        // Registers the listener with the manager under the ad key; destroy removes it by the same
        // key.
        PluginChameleonNativeAdManagerImpl.addPluginChameleonNativeAdListener(mAdKeyId, listener);
        mAdInternalListenerWrapper = new AdInternalListenerWrapper(listener);
        //插件流程入口处进行注册
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard keeps a second init call from registering this instance
            // twice, which EventBus rejects with an exception.
            EventBus.getDefault().register(this);
        }

        //内部引擎，创建执行flow
        ChameleonEngine.getInstance().createChameleonFlow(mAdKeyId, configKey);
        // Both reports are handed to SINGLE_EXECUTOR, the upgrade report first, so the preference
        // reads and writes do not run inside init.
        trackUpgrade();
        trackActive();
    }

    /**
     * 版本有变化时，将当前版本信息及上一版本信息上报
     */
    private static void trackUpgrade() {
        TaskRunner.SINGLE_EXECUTOR.execute(new ThrowableCaughtRunnable(TAG, "chameleon plugin upgrade failed") {
            @Override
            protected void execute() throws Exception {
                SharedPreferencesWrapper sp = new SharedPreferencesWrapper(CHAMELEON_PLUGIN_MONITOR);
                // Missing entries read as empty strings, so on the first run every stored version
                // differs from the current one and an upgrade is reported with empty last_*
                // fields.
                String lastPluginVersion = sp.getString(PLUGIN_VERSION, "");
                String lastSdkVersion = sp.getString(SDK_VERSION, "");
                String lastPluginJoinerVersion = sp.getString(PLUGIN_JOINER_VERSION, "");
                String lastSdkJoinerVersion = sp.getString(SDK_JOINER_VERSION, "");

                String curPluginVersion = PluginContextWrapper.convertGlobalContextToPluginContext().getPluginVersionName();
                // Nothing is reported when all four versions match, and an empty current SDK
                // joiner version counts as matching whatever is stored. Example: stored plugin
                // version 1.2 against current 1.3 fails the second test, so the new values are
                // saved and the event is sent.
                if (lastSdkVersion.equals(PluginConfig.getSdkVersion())
                        && lastPluginVersion.equals(curPluginVersion)
                        && lastPluginJoinerVersion.equals(JoinerAPIConfig.API_VERSION.toString())
                        && (TextUtils.isEmpty(PluginConfig.getSdkJoinerApiVersion())
                        || lastSdkJoinerVersion.equals(PluginConfig.getSdkJoinerApiVersion()))) {
                    return;
                }

                // The new versions are written before the event is sent, so if the report throws,
                // the next init sees matching versions and does not report again.
                sp.putString(PLUGIN_VERSION, curPluginVersion);
                sp.putString(SDK_VERSION, PluginConfig.getSdkVersion());
                sp.putString(PLUGIN_JOINER_VERSION, JoinerAPIConfig.API_VERSION.toString());
                sp.putString(SDK_JOINER_VERSION, PluginConfig.getSdkJoinerApiVersion());

                // The payload carries both the previous and the current values, so the receiver
                // can see which version moved.
                Map<String, String> trackMap = new HashMap<>();
                trackMap.put("e", EVENT_PLUGIN_UPGRADE);
                trackMap.put("pln", PluginContextWrapper.convertGlobalContextToPluginContext().getPluginPackageName());
                trackMap.put("sdn", GlobalHolder.getApplicationContext().getPackageName());
                trackMap.put("last_plv", lastPluginVersion);
                trackMap.put("last_sv", lastSdkVersion);
                trackMap.put("last_sdk_jav", lastSdkJoinerVersion);
                trackMap.put("last_plugin_jav", lastPluginJoinerVersion);
                trackMap.put("cur_plv", curPluginVersion);
                trackMap.put("cur_sv", PluginConfig.getSdkVersion());
                trackMap.put("cur_plugin_jav", JoinerAPIConfig.API_VERSION.toString());
                trackMap.put("cur_sdk_jav", TextUtils.isEmpty(PluginConfig.getSdkJoinerApiVersion()) ? "" : PluginConfig.getSdkJoinerApiVersion());
                trackMap.put("n", NetworkUtils.getNetworkState(GlobalHolder.getApplicationContext()));
                TrackUtils.doTrack("chameleon_pluginmonitor", "com.miui.zeus.chameleon.plugin", trackMap);
            }
        });
    }

    /**
     * 活跃信息一天最多上报一次
     */
    private static void trackActive() {
        TaskRunner.SINGLE_EXECUTOR.execute(new ThrowableCaughtRunnable(TAG, "chameleon active upgrade failed") {
            @Override
            protected void execute() throws Exception {
                SharedPreferencesWrapper sp = new SharedPreferencesWrapper(CHAMELEON_PLUGIN_MONITOR);
                // Only a zero or negative cached value falls back to the stored time, so after the
                // first read in a process, later instances use the in-memory value.
                if (mLastActive <= 0) {
                    mLastActive = sp.getLong(ACTIVE_TIME, 0);
                }
                // Returns early unless TimeUtils.expired says a day has passed since mLastActive.
                if (!TimeUtils.expired(mLastActive, TimeUtils.ONE_DAY_IN_MS)) {
                    return;
                }
                // The in-memory time is updated before the preference write, so other instances in
                // this process see the new time even if the write or the report fails.
                mLastActive = System.currentTimeMillis();
                // These last_* values are whatever trackUpgrade saved; once it has run for the
                // current versions, they equal the cur_* values.
                String lastPluginVersion = sp.getString(PLUGIN_VERSION, "");
                String lastSdkVersion = sp.getString(SDK_VERSION, "");
                String lastPluginJoinerVersion = sp.getString(PLUGIN_JOINER_VERSION, "");
                String lastSdkJoinerVersion = sp.getString(SDK_JOINER_VERSION, "");
                String curPluginVersion = PluginContextWrapper.convertGlobalContextToPluginContext().getPluginVersionName();
                sp.putLong(ACTIVE_TIME, mLastActive);

                Map<String, String> trackMap = new HashMap<>();
                trackMap.put("e", EVENT_CHAMELEON_ACTIVE);
                trackMap.put("pln", PluginContextWrapper.convertGlobalContextToPluginContext().getPluginPackageName());
                trackMap.put("sdn", GlobalHolder.getApplicationContext().getPackageName());
                trackMap.put("last_plv", lastPluginVersion);
                trackMap.put("last_sv", lastSdkVersion);
                trackMap.put("last_sdk_jav", lastSdkJoinerVersion);
                trackMap.put("last_plugin_jav", lastPluginJoinerVersion);
                trackMap.put("cur_plv", curPluginVersion);
                trackMap.put("cur_sv", PluginConfig.getSdkVersion());
                trackMap.put("cur_plugin_jav", JoinerAPIConfig.API_VERSION.toString());
                trackMap.put("cur_sdk_jav", TextUtils.isEmpty(PluginConfig.getSdkJoinerApiVersion()) ? "" : PluginConfig.getSdkJoinerApiVersion());
                trackMap.put("n", NetworkUtils.getNetworkState(GlobalHolder.getApplicationContext()));
                TrackUtils.doTrack("chameleon_pluginmonitor", "com.miui.zeus.chameleon.plugin", trackMap);
            }
        });
    }

    /**
     * Posts onAdLoadFailed to the main thread; a null listener makes the call a no-op.
     */
    private void onAdLoadFailed(final IPluginChameleonNativeAdListener pluginChameleonNativeAdListener) {
        if (pluginChameleonNativeAdListener == null) {
            return;
        }
        TaskRunner.runOnMainThread(new ThrowableCaughtRunnable(TAG, "Invoke onAdLoadFailed failed") {
            @Override
            protected void execute() throws Exception {
                pluginChameleonNativeAdListener.onAdLoadFailed();
            }
        });
    }

    /**
     * Posts onAdLoadSucceeded to the main thread; a null listener makes the call a no-op.
     */
    private void onAdLoadSuccess(final IPluginChameleonNativeAdListener pluginChameleonNativeAdListener) {
        if (pluginChameleonNativeAdListener == null) {
            return;
        }
        TaskRunner.runOnMainThread(new ThrowableCaughtRunnable(TAG, "Invoke onAdLoadSucceeded failed") {
            @Override
            protected void execute() throws Exception {
                pluginChameleonNativeAdListener.onAdLoadSucceeded();
            }
        });
    }

    @Override
    public void load(final String requestParam) {
        // Without init there is no listener to report to, so the call only logs and returns.
        if (mAdInternalListenerWrapper == null || mAdInternalListenerWrapper.mPluginChameleonNativeAdListener == null) {
            MLog.e(TAG, "Must not invoke init method  before calling load for tagId " + mTagId);
            return;
        }

        // The tag map is parsed on the calling thread and is used only for the diagnostic sent
        // when the request throws.
        final Map<String, String> tagIdMap = getTagIdMap(requestParam);
        TaskRunner.CACHED_EXECUTOR.execute(new ThrowableCaughtRunnable(TAG, "Load ad exception, tagId: " + mTagId) {
            @Override
            protected void execute() throws Exception {
                AdInfoParsedListener adInfoParsedListener = new AdInfoParsedListener() {
                    @Override
                    public void onFinish(String keyId) {
                        MLog.i(TAG, "callback onFinish after parseAdInfo, keyId is " + keyId);
                        // Success is decided by whether the data manager holds ad info for this
                        // instance's key, not by the keyId passed to the callback.
                        if (ChameleonPluginDataManager.hasChameleonNativeAdInfo(mAdKeyId)) {
                            onAdLoadSuccess(mAdInternalListenerWrapper.mPluginChameleonNativeAdListener);
                        } else {
                            onAdLoadFailed(mAdInternalListenerWrapper.mPluginChameleonNativeAdListener);
                        }
                    }

                    @Override
                    public void onAdEmpty(String keyId) {
                        // An empty response is reported to the listener as a load failure.
                        onAdLoadFailed(mAdInternalListenerWrapper.mPluginChameleonNativeAdListener);
                    }
                };
                long requestTime = System.currentTimeMillis();
                try {
                    ChameleonAdServer.getServer().request(requestParam, adInfoParsedListener);
                } catch (Throwable e) {
                    MLog.e(TAG, "Load ad info exception", e);
                    // Only a throw from the request call itself lands here; time is the
                    // milliseconds from sending until the throw, reported together with the parsed
                    // tag map.
                    long time = System.currentTimeMillis() - requestTime;
                    DiagnosisTrackUtils.requestTrack("request_exception", time, tagIdMap, e.toString());
                    onAdLoadFailed(mAdInternalListenerWrapper.mPluginChameleonNativeAdListener);
                }
            }
        });
    }

    /**
     * Reads requestParam as a JSON array of objects, each carrying tagId and extraParam, and maps
     * tagId to extraParam; a later duplicate tagId overwrites the earlier one. Example:
     * [{"tagId":"t1","extraParam":"e"}] gives {t1=e}. Empty input gives an empty map.
     */
    private Map<String, String> getTagIdMap(String requestJsonStr) {
        Map<String, String> tagIdMap = new HashMap<>();
        if (!TextUtils.isEmpty(requestJsonStr)) {
            try {
                JSONArray jsonArray = new JSONArray(requestJsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject requestInfo = jsonArray.optJSONObject(i);
                    // getString throws when a key is missing, and a non-object element makes
                    // requestInfo null; either case ends the loop in the catch, and the entries
                    // already added are kept.
                    String tagId = requestInfo.getString("tagId");
                    String extra = requestInfo.getString("extraParam");
                    tagIdMap.put(tagId, extra);
                }
            } catch (Exception e) {
                MLog.e(TAG, "getRequestList error ", e);
            }
        }
        return tagIdMap;
    }

    @Override
    public View getView(View recycledView, IPluginBitmapCreator pluginBitmapCreator) throws Exception {
        // Start time for the render cost reported in the diagnostics below.
        long startRenderTime = System.currentTimeMillis();
        // Calling before a successful load throws; an entry that exists but yields null info is
        // instead reported as a diagnostic, and the method returns null.
        if (!ChameleonPluginDataManager.hasChameleonNativeAdInfo(mAdKeyId)) {
            throw new IllegalStateException("Can't call getView before loaded.");
        }

        IChameleonAdInfo chameleonAdInfo = ChameleonPluginDataManager.getChameleonAdInfo(mAdKeyId);
        if (chameleonAdInfo == null) {
            DiagnosisTrackUtils.viewLoadTrack("create_view_fail", 0, mTagId, "adInfoEmpty", "");
            return null;
        }
        final String adId = getAdId(chameleonAdInfo.getAdInfo());
        // Without a caller-supplied creator, images resolve through DefaultBitmapCreator, which
        // only returns bitmaps for URLs it can download to a local file.
        final IPluginBitmapCreator bitmapCreator = (pluginBitmapCreator == null) ? new DefaultBitmapCreator() : pluginBitmapCreator;
        // Each engine image request goes through this adapter, which logs any creator exception
        // and returns null, so creator exceptions never reach the engine.
        mAdView = ChameleonEngine.getInstance().createView(chameleonAdInfo, recycledView, new IBitmapInternalCreator() {
            @Override
            public Bitmap getBitmap(String imageUrl) {
                try {
                    return bitmapCreator.getBitmap(imageUrl);
                } catch (Exception e) {
                    MLog.e(TAG, "Could not call the getBitmap(String).", e);
                }
                return null;
            }

            @Override
            public Bitmap getBitmap(String imageUrl, int height, int width) {
                try {
                    return bitmapCreator.getBitmap(imageUrl, width, height);
                } catch (Exception e) {
                    MLog.e(TAG, "Could not call the getBitmap(String, int, int).", e);
                }
                return null;
            }
        });

        // One task per ad key is reused across getView calls, so a recycled view keeps the same
        // impressed flag and is not reported again.
        if (mMonitorImpressTaskMap.get(mAdKeyId) != null) {
            this.mMonitorImpressTask = mMonitorImpressTaskMap.get(mAdKeyId);
        } else {
            this.mMonitorImpressTask = new MonitorImpressTask();
            mMonitorImpressTaskMap.put(mAdKeyId, mMonitorImpressTask);
        }

        if (mAdView != null && !mIsBackground) {
            // Removing before posting leaves only one pending run of the task, even when getView
            // is called repeatedly.
            GlobalHolder.getUIHandler().removeCallbacks(mMonitorImpressTask);
            GlobalHolder.getUIHandler().post(mMonitorImpressTask);
        }

        // The cost covers the data lookup and view creation; a created view and a null view go to
        // different diagnostic events, both with the ad id.
        long costTime = System.currentTimeMillis() - startRenderTime;
        if (mAdView != null) {
            DiagnosisTrackUtils.viewLoadTrack("load_success", costTime, mTagId, "", adId);
        } else {
            DiagnosisTrackUtils.viewLoadTrack("create_view_fail", costTime, mTagId, "adViewNull", adId);
        }
        return mAdView;
    }

    /**
     * Returns the ad JSON's id, or an empty string when the JSON is null or has no id.
     */
    private String getAdId(JSONObject adInfo) {
        String adId = "";
        if (adInfo == null) {
            return adId;
        }
        return adInfo.optString("id", "");
    }

    @Override
    public void pauseExposureMonitor() throws Exception {
        // Setting the flag also stops getView from restarting polling until resume is called.
        mIsBackground = true;
        //停止曝光检测任务
        GlobalHolder.getUIHandler().removeCallbacks(mMonitorImpressTask);
    }

    @Override
    public void resumeExposureMonitor() throws Exception {
        // Polling restarts only when a view exists, and the task keeps its impressed flag, so an
        // ad that was already reported is not reported again.
        mIsBackground = false;
        if (mAdView != null) {
            //启动曝光检测任务
            GlobalHolder.getUIHandler().removeCallbacks(mMonitorImpressTask);
            GlobalHolder.getUIHandler().post(mMonitorImpressTask);
        }
    }

    @Override
    public void destroy() throws Exception {
        // Teardown runs in this order: stop polling, drop the listener registration and the views,
        // then the engine flow, the bus registration and the stored ad info, and finally tell
        // other subscribers this tag is gone. It expects init to have run, because the wrapper is
        // used directly.
        mMonitorImpressTaskMap.clear();
        GlobalHolder.getUIHandler().removeCallbacks(mMonitorImpressTask);
        PluginChameleonNativeAdManagerImpl.removePluginChameleonNativeAdListener(mAdKeyId);
        removeChameleonAdViews();
        mAdInternalListenerWrapper.mPluginChameleonNativeAdListener = null;
        mAdInternalListenerWrapper = null;
        ChameleonEngine.getInstance().destroy(mAdKeyId);
        //插件流程入口处取消注册
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        ChameleonPluginDataManager.removeChameleonAdInfo(mAdKeyId);
        // The destroy event carries the tag id, not the ad key.
        EventBus.getDefault().post(new DestroyEventInfo.Builder(mTagId).build());
    }

    @Override
    public String getPassBack() {
        // Returns null when no ad info is stored for this key, for example before load or after
        // destroy.
        IChameleonAdInfo chameleonAdInfo = ChameleonPluginDataManager.getChameleonAdInfo(mAdKeyId);
        if (chameleonAdInfo == null) {
            return null;
        }
        return chameleonAdInfo.getPassback();
    }

    //删除view及其子view
    private void removeChameleonAdViews() {
        // Only a ViewGroup is emptied and released; a plain View stays referenced in mAdView.
        if (mAdView != null && (mAdView instanceof ViewGroup)) {
            ((ViewGroup) mAdView).removeAllViews();
            mAdView = null;
        }
    }

    /**
     * Every instance registered on the default bus receives every ViewEventInfo; with BACKGROUND
     * mode, EventBus delivers it off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void dispatchListener(final ViewEventInfo viewEventInfo) {
        if (viewEventInfo == null || viewEventInfo.getChameleonAdInfo() == null
                || TextUtils.isEmpty(viewEventInfo.getChameleonAdInfo().getAdKeyId())) {
            MLog.e(TAG, "dispatchListener viewEventInfo or chameleonAdInfo can not be empty");
            return;
        }
        String adKeyId = viewEventInfo.getChameleonAdInfo().getAdKeyId();
        //多实例场景，筛选回调的真实接受实例
        if (!TextUtils.equals(mAdKeyId, adKeyId)) {
            return;
        }

        // getPostEventValue is a bit set, so an event flagged with both AD_EVENT and TRACK goes
        // through both branches. Listener calls move to the UI handler, while tracking runs on the
        // delivering thread.
        if ((PostEvent.AD_EVENT.getValue() & viewEventInfo.getPostEventValue()) != 0) {
            GlobalHolder.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleAdEvent(viewEventInfo);
                }
            });
        }
        if (((PostEvent.TRACK.getValue() & viewEventInfo.getPostEventValue()) != 0)) {
            handleTrackEvent(viewEventInfo);
        }
    }

    /**
     * Maps IMPRESS, CLICK and CLOSE to the listener and ignores other events; each call is caught
     * on its own, so a listener exception is logged and stays inside the UI handler.
     */
    private void handleAdEvent(ViewEventInfo viewEventInfo) {
        MLog.i(TAG, "event:" + viewEventInfo.getAdEvent().value());
        switch (viewEventInfo.getAdEvent()) {
            case IMPRESS:
                try {
                    mAdInternalListenerWrapper.onImpress(viewEventInfo.getChameleonAdInfo().getTagId(), viewEventInfo.getView());
                } catch (Exception e) {
                    MLog.e(TAG, "dispatchListener impress error the error is: ", e);
                }
                break;
            case CLICK:
                try {
                    mAdInternalListenerWrapper.onClick(viewEventInfo.getChameleonAdInfo().getTagId(), viewEventInfo.getView());
                } catch (Exception e) {
                    MLog.e(TAG, "dispatchListener click error the error is: ", e);
                }
                break;
            case CLOSE:
                try {
                    mAdInternalListenerWrapper.onClose(viewEventInfo.getChameleonAdInfo().getTagId());
                } catch (Exception e) {
                    MLog.e(TAG, "dispatchListener close error the error is: ", e);
                }
                break;
            default:
                break;
        }
    }

    private void handleTrackEvent(ViewEventInfo viewEventInfo) {
        // Events whose ad info has no ad JSON send no tracking.
        if (viewEventInfo.getChameleonAdInfo().getAdInfo() == null) {
            MLog.e(TAG, "handleTrackEvent chameleonAdInfo/adInfo is null");
            return;
        }
        // The config key comes from the engine flow for this ad key, while impression tracking in
        // MonitorImpressTask uses the mConfigKey given to init.
        String configKey = ChameleonEngine.getInstance().getConfigkey(mAdKeyId);
        AdEvent adEvent = viewEventInfo.getAdEvent();
        MLog.i(TAG, String.format("tagId %s,adEvent %s", mTagId, adEvent.name()));
        // Third-party monitor URLs are picked per event, so each AdEvent can send to a different
        // URL set.
        TrackUtils.doTrack(adEvent, viewEventInfo.getChameleonAdInfo().getPassback(), configKey, viewEventInfo.getChameleonAdInfo().getThirdMonitorUrlsByAdEvent(adEvent));
    }

    /**
     * Adapts engine listener callbacks to the plugin listener, dropping the tag id and the view;
     * onOtherAdEvent does nothing.
     */
    private class AdInternalListenerWrapper implements IAdInternalListener {
        private IPluginChameleonNativeAdListener mPluginChameleonNativeAdListener;

        private AdInternalListenerWrapper(IPluginChameleonNativeAdListener l) {
            mPluginChameleonNativeAdListener = l;
        }

        @Override
        public void onImpress(String tagId, View view) throws Exception {
            mPluginChameleonNativeAdListener.onAdImpressed();
        }

        @Override
        public void onClick(String tagId, View view) throws Exception {
            mPluginChameleonNativeAdListener.onAdClicked();
        }

        @Override
        public void onClose(String tagId) throws Exception {
            mPluginChameleonNativeAdListener.onAdClosed();
        }

        @Override
        public void onOtherAdEvent(String tagId, View view, int adEventType) throws Exception {
        }
    }

    //曝光检测：view获得窗口焦点且可见面积达到VIEW_VISIBLE_PERCENT_LOW时上报一次曝光
    private class MonitorImpressTask extends ThrowableCaughtRunnable {
        //view曝光一部分的面积.
        private final float VIEW_VISIBLE_PERCENT = 0.5f;
        //用于上报第三方曝光
        private final float VIEW_VISIBLE_PERCENT_LOW = 0.01f;
        //view曝光的时长判定
        private final int VIEW_IMPRESS_DURATION = TimeUtils.ONE_SECOND_IN_MS;
        //暂存view被检测到可见时的时间状态。
        private long mStartVisibleTime = 0;
        /**
         * Time at which polling first saw a non-null view; diagnostic delays are measured from it,
         * and it resets to 0 whenever the view is null.
         */
        private long mDiagnosisStartTime = 0;
        private boolean mIsImpressed = false;//曝光已上报
        /**
         * These flags make each diagnostic event fire at most once per task, and unlike
         * mIsImpressed they are never reset.
         */
        private boolean mIsWindowFocusImpress = false;//IMPRESS_WINDOW_FOCUS 已上报
        private boolean mIsOnePixelImpress = false;


        public MonitorImpressTask() {
            super(TAG, "monitoring the view impress failed.");
        }

        @Override
        protected void execute() throws Exception {
            // Once an impression has been reported, the task stops on its next run.
            if (mIsImpressed) {
                return;
            }
            /**
             * 每个周期检测的时间 = VIEW_IMPRESS_DURATION / 50
             */
            final int monitorIntervalDuration = VIEW_IMPRESS_DURATION / 50;//检测的周期
            // The task reschedules itself before any other check, so it keeps polling even while
            // mAdView is null. The loop ends once mIsImpressed is true and the early return above
            // skips this repost, or when destroy removes it. The interval is
            // VIEW_IMPRESS_DURATION / 50; that is 20 ms.
            GlobalHolder.getUIHandler().postDelayed(this, monitorIntervalDuration);

            // A null view, whether not yet created or removed by destroy, resets both timers, so
            // timing starts again when a view appears.
            if (mAdView == null) {
                mStartVisibleTime = 0;
                mDiagnosisStartTime = 0;
                return;
            }
            if (mDiagnosisStartTime == 0) {
                mDiagnosisStartTime = System.currentTimeMillis();
            }
            
            // Reports the delay until the view first has window focus, whatever its visibility.
            if (!mIsWindowFocusImpress && mAdView.hasWindowFocus()) {
                mIsWindowFocusImpress = true;
                DiagnosisTrackUtils.viewImpressTrack("impress_window_focus", mTagId, System.currentTimeMillis() - mDiagnosisStartTime);
            }
            
            // An impression needs both window focus and at least VIEW_VISIBLE_PERCENT_LOW (1%) of
            // the view visible. It is reported at most once per task, because mIsImpressed then
            // stays true and execute stops reposting.
            if (!mIsImpressed && mAdView.hasWindowFocus() && ViewUtils.isVisible(mAdView, VIEW_VISIBLE_PERCENT_LOW)) {
                this.mIsImpressed = true;
                // Ad info is read from the data manager by key at the moment of the impression.
                IChameleonAdInfo chameleonAdInfo = ChameleonPluginDataManager.getChameleonAdInfo(mAdKeyId);
                String passback = chameleonAdInfo.getPassback();
                Set<String> urls = chameleonAdInfo.getThirdMonitorUrlsByAdEvent(AdEvent.VIEW);
                // The VIEW tracking is sent directly here, and the IMPRESS event posted below
                // carries only the AD_EVENT bit, so dispatchListener forwards it to the listener
                // on the UI thread without tracking it again.
                TrackUtils.doTrack(AdEvent.VIEW, passback, mConfigKey, urls);
                MLog.i(TAG, "impress here : " + mTagId);
                EventBus.getDefault().post(new ViewEventInfo.Builder().setChameleonAdInfo(chameleonAdInfo).setAdEvent(AdEvent.IMPRESS).setPostEvent(PostEvent.AD_EVENT.getValue()).build());
                if (!mIsOnePixelImpress) {
                    this.mIsOnePixelImpress = true;
                    DiagnosisTrackUtils.viewImpressTrack("impress_1p", mTagId, System.currentTimeMillis() - mDiagnosisStartTime);
                }
            } else {
                this.mIsImpressed = false;
            }
        }
    }

    /**
     * 默认的BitmapCreator实现.
     */
    private static class DefaultBitmapCreator implements IPluginBitmapCreator {
        private static final String TAG = "DefaultBitmapCreator";
        /**
         * Download timeout handed to ResourceManager: 10 seconds.
         */
        private static final long TIME_OUT = 10 * TimeUtils.ONE_SECOND_IN_MS;

        /**
         * Returns a local path only when the URL downloads to a file that exists; every other case
         * yields null.
         */
        private String convertToLocalPath(String imageUrl) {
            if (TextUtils.isEmpty(imageUrl)) {
                return null;
            }
            //用本地文件判断网络文件是否已经被下载
            String fileName = getBitmapLocalPathByUrl(imageUrl);
            if (TextUtils.isEmpty(fileName)) {
                return null;
            }
            File file = new File(fileName);
            if (!file.exists()) {
                return null;
            }
            return fileName;
        }

        @Override
        public Bitmap getBitmap(String imageUrl) {
            // The one-argument form delegates with -1 for both sizes.
            return getBitmap(imageUrl, -1, -1);
        }

        @Override
        public Bitmap getBitmap(String imageUrl, int height, int width) {
            // No local file means no bitmap, so the image is never decoded straight from the
            // network.
            String localFileUrl = convertToLocalPath(imageUrl);
            if (TextUtils.isEmpty(localFileUrl)) {
                return null;
            }
            return BitmapUtils.getBitmap(localFileUrl, width, height);
        }

        private String getBitmapLocalPathByUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            Context context = GlobalHolder.getApplicationContext();
            if (context == null) {
                return null;
            }
            String imgPath = null;
            if (url.contains("http://") || url.contains("https://")) {
                MLog.i(TAG, "imgPath:" + url);
                imgPath = ResourceManager.getInstance(context).download(url, TIME_OUT);
            }
            return imgPath;
        }
    }
}
