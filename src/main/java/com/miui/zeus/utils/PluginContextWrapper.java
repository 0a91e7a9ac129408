package com.miui.zeus.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * The plugin's context. The plugin runs inside the host's application here, so it wraps the
 * application context, and the plugin's package and resources are the application's.
 */
public class PluginContextWrapper extends ContextWrapper {

    private PluginContextWrapper(Context base) {
        super(base);
    }

    /**
     * Throws IllegalStateException when the host has not set the application context.
     */
    public static PluginContextWrapper convertGlobalContextToPluginContext() {
        Context context = GlobalHolder.getApplicationContext();
        if (context == null) {
            throw new IllegalStateException("The application context is not set.");
        }
        return new PluginContextWrapper(context);
    }

    public Resources getPluginResources() {
        return getResources();
    }

    public String getPluginPackageName() {
        return getPackageName();
    }

    public String getPluginVersionName() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
}
