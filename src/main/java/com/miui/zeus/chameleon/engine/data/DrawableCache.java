/*
 * Works in two hops. A background task takes the bitmap from the url-keyed map, or else asks the
 * creator, and stores it. It then posts a main-thread task that sets the bitmap as the view's
 * image or background. A null bitmap stops the chain, so the view stays unchanged and nothing is
 * cached.
 */
package com.miui.zeus.chameleon.engine.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.miui.zeus.chameleon.engine.api.IBitmapInternalCreator;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.TaskRunner;
import com.miui.zeus.utils.concurrent.ThrowableCaughtRunnable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads bitmaps off the UI thread through the engine's bitmap creator, keeps them by url, and
 * sets them on the UI thread.
 */
public class DrawableCache implements IDrawableCache {
    private static final String TAG = "DrawableCache";
    private final IBitmapInternalCreator mBitmapCreator;
    /**
     * Concurrent because many background tasks use it. Entries are only ever put, so each url's
     * bitmap stays for the life of this cache.
     */
    private final Map<String, Bitmap> mBitmaps = new ConcurrentHashMap<>();

    public DrawableCache(IBitmapInternalCreator bitmapCreator) {
        mBitmapCreator = bitmapCreator;
    }

    @Override
    public void setSrcOrBackGround(final boolean isSrc, String tagId, final String url, final View view) {
        GlobalHolder.getBackgroundHandler().post(new ThrowableCaughtRunnable(TAG, "load the image " + url + " failed") {
            @Override
            protected void execute() throws Exception {
                Bitmap cached = mBitmaps.get(url);
                // Two requests for one url that race before the first put both call the creator,
                // and the later put wins.
                final Bitmap bitmap = cached != null ? cached : mBitmapCreator.getBitmap(url);
                if (bitmap == null) {
                    return;
                }
                mBitmaps.put(url, bitmap);
                TaskRunner.runOnMainThread(new ThrowableCaughtRunnable(TAG, "set the image " + url + " failed") {
                    @Override
                    protected void execute() throws Exception {
                        // Only an ImageView takes a src. With isSrc set on any other view, the
                        // bitmap becomes the background.
                        if (isSrc && view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else {
                            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                        }
                    }
                });
            }
        });
    }
}
