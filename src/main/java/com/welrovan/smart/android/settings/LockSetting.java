/*
 * Stores the lock-screen switch in a settings store named "_lock" and asks the system keyguard
 * whether the device has a secure lock. init must run before get, which returns null until then.
 * Later init calls keep the first instance.
 */
package com.welrovan.smart.android.settings;

import android.app.KeyguardManager;
import android.content.Context;

import com.welrovan.smart.android.contest.utils.AppSettingsBase;

public class LockSetting extends AppSettingsBase {
    private static LockSetting _instance;
    private final Context mContext;

    private LockSetting(Context context) {
        super(context, "_lock");
        mContext = context;
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton never holds on to
     * an activity.
     */
    public static void init(Context context) {
        if (_instance == null)
            _instance = new LockSetting(context.getApplicationContext());
    }

    public static LockSetting get() {
        return _instance;
    }

    public boolean isLockScreenEnable() {
        return getBool("_lock_screen_enable", false);
    }

    public void setLockScreenEnable(boolean value) {
        setBool("_lock_screen_enable", value);
    }

    /**
     * True when the device keeps its own secure lock (PIN, pattern, password) behind ours.
     */
    public boolean isSecLockEnabled() {
        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // A null KeyguardManager counts as having no secure lock.
        return km != null && km.isKeyguardSecure();
    }
}
