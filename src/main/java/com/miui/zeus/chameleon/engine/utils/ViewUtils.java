package com.miui.zeus.chameleon.engine.utils;

import android.graphics.Rect;
import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * True when the view is shown and at least percent of its area is visible on screen; with 0,
     * any visible part.
     */
    public static boolean isVisible(View view, float percent) {
        Rect rect = new Rect();
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        long area = (long) view.getWidth() * view.getHeight();
        return area > 0 && (long) rect.width() * rect.height() >= area * percent;
    }
}
