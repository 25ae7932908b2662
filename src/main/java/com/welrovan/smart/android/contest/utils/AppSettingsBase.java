/*
 * Wraps one SharedPreferences file, opened by name at construction, with get and set pairs for
 * String, boolean, long and int. Each getter returns the caller's default when the key is absent.
 * Each setter writes one key per edit.
 */
package com.welrovan.smart.android.contest.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one named SharedPreferences file.
 */
public class AppSettingsBase {
    private final SharedPreferences mPref;

    public AppSettingsBase(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app's uid.
        mPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return mPref.getString(key, def);
    }

    public void setString(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // get right after a set already sees the new value.
        mPref.edit().putString(key, value).apply();
    }

    public boolean getBool(String key, boolean def) {
        return mPref.getBoolean(key, def);
    }

    public void setBool(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long def) {
        return mPref.getLong(key, def);
    }

    public void setLong(String key, long value) {
        mPref.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int def) {
        return mPref.getInt(key, def);
    }

    public void setInt(String key, int value) {
        mPref.edit().putInt(key, value).apply();
    }
}
