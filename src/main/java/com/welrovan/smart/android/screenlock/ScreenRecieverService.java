/*
 * Registers a runtime receiver for screen off and screen on for as long as this service lives.
 * Screen off starts LockService and tells an existing ScreenLockImpl instance. Screen on is
 * forwarded only when LockService.isStarted is true and an instance exists. Both events are
 * ignored while LockSetting has the lock screen turned off.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.welrovan.smart.android.screenlock.locker.ScreenLockImpl;
import com.welrovan.smart.android.settings.LockSetting;

/**
 * Listens for the screen turning off and on while the lock screen setting is on: off starts
 * LockService, on tells the shown lock screen.
 */
public class ScreenRecieverService extends Service {
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is read on every broadcast, so switching it off takes effect without
            // stopping this service.
            if (!LockSetting.get().isLockScreenEnable())
                return;
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // If LockService is already running, this delivers another onStartCommand, which
                // calls ScreenLockImpl.onStart again.
                context.startService(new Intent(context, LockService.class));
                if (ScreenLockImpl._instance != null)
                    ScreenLockImpl._instance.onScreenOff();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (LockService.isStarted && ScreenLockImpl._instance != null)
                    ScreenLockImpl._instance.onScreenOn();
            }
        }
    };

    /**
     * Convenience entry point; calling it while the service already runs only sends another start
     * command.
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, ScreenRecieverService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // SCREEN_OFF and SCREEN_ON are delivered only to receivers registered at runtime, so the
        // service must stay alive to keep this registration.
        registerReceiver(mScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after a kill, and onCreate then
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // service.
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
