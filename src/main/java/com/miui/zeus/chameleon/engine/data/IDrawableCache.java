package com.miui.zeus.chameleon.engine.data;

import android.view.View;

/**
 * Loads the images of an ad's views.
 */
public interface IDrawableCache {
    /**
     * Sets the image of url as the ImageView's image (isSrc) or as the view's background.
     */
    void setSrcOrBackGround(boolean isSrc, String tagId, String url, View view);
}
