package com.miui.zeus.chameleon.plugin.template;

import android.content.Context;

import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.cache.ConcurrentAccessFile;

import java.io.File;

/**
 * Local templates for debugging: a file named after the tag id in the chameleon_debug folder of the
 * app's external files dir replaces the downloaded template in a debug build.
 */
public final class TemplateDebugger {
    private TemplateDebugger() {
    }

    /**
     * The text of the local template of tagId, null when there is none.
     */
    public static String getDebugUIStyle(String tagId) {
        Context context = GlobalHolder.getApplicationContext();
        File dir = context == null ? null : context.getExternalFilesDir("chameleon_debug");
        File file = dir == null ? null : new File(dir, tagId);
        if (file == null || !file.isFile()) {
            return null;
        }
        byte[] bytes = new ConcurrentAccessFile(file.getPath()).read();
        return bytes == null ? null : new String(bytes);
    }
}
