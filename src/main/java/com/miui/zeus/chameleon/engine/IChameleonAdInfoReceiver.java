package com.miui.zeus.chameleon.engine;

import com.miui.zeus.chameleon.engine.data.IChameleonAdInfo;

/**
 * A view that is given the ad it renders.
 */
public interface IChameleonAdInfoReceiver {
    void setChameleonAdInfo(IChameleonAdInfo chameleonAdInfo);
}
