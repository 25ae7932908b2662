/*
 * Launcher preferences kept in the "_app" file through AppSettingsBase. initInstance creates the
 * shared instance from the application context, and get returns null until it has run. Hidden apps
 * are stored as one comma-joined string and split back into a list on read.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.text.TextUtils;

import com.welrovan.smart.android.contest.utils.AppSettingsBase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Launcher preferences: icon pack, first launch, hidden apps.
 */
public class AppSettings extends AppSettingsBase {
    private static AppSettings _instance;

    public AppSettings(Context context) {
        super(context, "_app");
    }

    public static AppSettings initInstance(Context context) {
        if (_instance == null)
            _instance = new AppSettings(context.getApplicationContext());
        return _instance;
    }

    public static AppSettings get() {
        return _instance;
    }

    public void setIconPack(String packageName) {
        setString("_icon_pack", packageName);
    }

    public String getIconPack() {
        // Returns an empty string when no icon pack has been saved.
        return getString("_icon_pack", "");
    }

    public boolean isAppFirstLaunch() {
        // Stays true until setAppFirstLaunch(false) is stored.
        return getBool("_app_first_launch", true);
    }

    public void setAppFirstLaunch(boolean value) {
        setBool("_app_first_launch", value);
    }

    /**
     * Hidden components in flattenToString form.
     */
    public ArrayList<String> getHiddenAppsList() {
        String value = getString("_hidden_apps", "");
        ArrayList<String> list = new ArrayList<>();
        // An empty stored value gives an empty list, since splitting "" would yield a list holding
        // one empty string; "a/b,c/d" gives two entries.
        if (!value.isEmpty()) list.addAll(Arrays.asList(value.split(",")));
        return list;
    }

    public void setHiddenAppsList(ArrayList<String> list) {
        // An empty list is stored as "", which getHiddenAppsList reads back as an empty list.
        setString("_hidden_apps", TextUtils.join(",", list));
    }
}
