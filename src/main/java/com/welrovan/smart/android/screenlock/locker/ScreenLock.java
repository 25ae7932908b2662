/*
 * Lock screen contract as calls: start with an intent, stop with or without force, screen on and
 * off, hide and show, and store a PendingIntent.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;
import android.content.Intent;

public interface ScreenLock {
    void onStart(Intent intent);

    void onStop(boolean force);

    void onScreenOn();

    void onScreenOff();

    void hide();

    void show();

    void setPendingIntent(PendingIntent pi);
}
