/*
 * Creates one ScreenLockImpl per service instance, with a callback that hands over this service as
 * context and stops the service on unlock. Each start command passes its intent to that lock, and
 * destruction calls onStop(false) on it. The public isStarted flag is read by
 * ScreenRecieverService before it forwards screen-on events.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welrovan.smart.android.screenlock.locker.ScreenLockImpl;

/**
 * Shows the lock screen through ScreenLockImpl on every start; stops itself once unlocked.
 */
public class LockService extends Service {
    public static boolean isStarted = false;
    private ScreenLockImpl mScreenLock;

    public interface ILockerService {
        Context getContext();

        void onUnlock();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mScreenLock = new ScreenLockImpl(new ILockerService() {
            @Override
            public Context getContext() {
                return LockService.this;
            }

            @Override
            public void onUnlock() {
                stopSelf();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mScreenLock.onStart(intent);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passes false here, whereas the unlock button in LockScreenViewController calls
        // onStop(true).
        mScreenLock.onStop(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
