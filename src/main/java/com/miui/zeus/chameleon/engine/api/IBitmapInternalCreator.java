package com.miui.zeus.chameleon.engine.api;

import android.graphics.Bitmap;

/**
 * Makes the bitmaps of the images that the engine shows.
 */
public interface IBitmapInternalCreator {
    Bitmap getBitmap(String imageUrl);

    Bitmap getBitmap(String imageUrl, int width, int height);
}
