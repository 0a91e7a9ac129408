/*
 * Each callback names the ad by tag id; all except onClose also pass the view, and onOtherAdEvent
 * adds an event type code.
 */
package com.miui.zeus.chameleon.engine.api;

import android.view.View;

/**
 * The engine's ad events.
 */
public interface IAdInternalListener {
    void onImpress(String tagId, View view) throws Exception;

    void onClick(String tagId, View view) throws Exception;

    void onClose(String tagId) throws Exception;

    void onOtherAdEvent(String tagId, View view, int adEventType) throws Exception;
}
