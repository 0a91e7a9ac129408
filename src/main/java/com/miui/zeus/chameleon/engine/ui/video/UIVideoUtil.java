package com.miui.zeus.chameleon.engine.ui.video;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.zeus.chameleon.engine.property.PropertyMetaData;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.cache.ResourceManager;

import java.io.File;

final class UIVideoUtil {
    private UIVideoUtil() {
    }

    /**
     * For VIDEO_URL with a url, the Uri of the file that was downloaded for it at load; else null.
     */
    static <T> Uri getVideoFileUriFromProperties(PropertyMetaData propertyName, T realValue) {
        if (propertyName != PropertyMetaData.VIDEO_URL || !(realValue instanceof String) || TextUtils.isEmpty((String) realValue)) {
            return null;
        }
        String path = ResourceManager.getInstance(GlobalHolder.getApplicationContext()).getLocalPath((String) realValue);
        return path == null ? null : Uri.fromFile(new File(path));
    }
}
