package com.welrovan.smart.android.config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

/**
 * Home-setting screens: vendor screens (used when they exist on the device), the chooser and the
 * platform's Home settings.
 */
public class IntentUtils {

    /** MIUI's default-apps screen, where the home app is picked. */
    public static Intent getMIHomeIntent() {
        return new Intent().setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$PreferredListSettingsActivity"));
    }

    /** EMUI's default-app preference screen. */
    public static Intent getHomeSettingPrefIntent() {
        return new Intent().setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$PreferredSettingsActivity"));
    }

    public static boolean hasHomesetting(Context c) {
        return c.getPackageManager().resolveActivity(getMIHomeIntent(), 0) != null;
    }

    public static boolean hasHomeSettingPref(Context c) {
        return c.getPackageManager().resolveActivity(getHomeSettingPrefIntent(), 0) != null;
    }

    private static Intent homeChooser() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        return Intent.createChooser(home, null);
    }

    /**
     * Package of the chooser activity for the home intent, or null when none resolves.
     */
    public static String getResolverPackaged(Context c) {
        ResolveInfo info = c.getPackageManager().resolveActivity(homeChooser(), 0);
        return info == null ? null : info.activityInfo.packageName;
    }

    /**
     * Opens the chooser of that package for the home intent; false when it cannot be started.
     */
    public static boolean setResolver(Activity a, String packageName) {
        try {
            a.startActivity(homeChooser().setPackage(packageName));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Intent homeSettings() {
        return new Intent(Settings.ACTION_HOME_SETTINGS);
    }
}
