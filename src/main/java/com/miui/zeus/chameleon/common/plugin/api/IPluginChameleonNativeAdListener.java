/*
 * Five callbacks, one for each ad outcome: load success, load failure, impression, click and
 * close. Each is declared to throw Exception.
 */
package com.miui.zeus.chameleon.common.plugin.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;

/**
 * The host's listener of one native ad.
 */
public interface IPluginChameleonNativeAdListener extends IJoinerInterface {
    public void onAdLoadSucceeded() throws Exception;
    public void onAdLoadFailed() throws Exception;
    public void onAdImpressed() throws Exception;
    public void onAdClicked() throws Exception;
    public void onAdClosed() throws Exception;
}
