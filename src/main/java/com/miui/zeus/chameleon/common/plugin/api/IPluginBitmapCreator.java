package com.miui.zeus.chameleon.common.plugin.api;

import android.graphics.Bitmap;

import com.miui.zeus.pm.joiner.IJoinerInterface;

/**
 * Makes the bitmaps of an ad's images; a host may hand in its own.
 */
public interface IPluginBitmapCreator extends IJoinerInterface {
    public Bitmap getBitmap(String imageUrl);
    public Bitmap getBitmap(String imageUrl, int height, int width);
}
