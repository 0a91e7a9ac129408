package com.miui.zeus.chameleon.engine;

/**
 * Told when the ad of a tag id is destroyed.
 */
public interface IDestroyListener {
    void onDestroy(String tagId, int index);
}
