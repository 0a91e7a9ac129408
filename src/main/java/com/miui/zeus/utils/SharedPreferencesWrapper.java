/*
 * Wraps one named, private SharedPreferences file of the application with typed getters and
 * setters. Writes use apply, so they update memory at once and reach disk asynchronously, and a
 * read right after a put sees the new value.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application's shared preferences of one name.
 */
public class SharedPreferencesWrapper {
    private final SharedPreferences mPreferences;

    public SharedPreferencesWrapper(String name) {
        // The application context must be set in GlobalHolder before construction, or this throws
        // NullPointerException.
        mPreferences = GlobalHolder.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
