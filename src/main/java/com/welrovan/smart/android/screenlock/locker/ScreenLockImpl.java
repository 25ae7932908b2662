/*
 * Shows a full-screen lock overlay window on behalf of a lock service and removes it again.
 * onStart decides whether to show it: if locking is disabled, overlay permission is missing, the
 * check fails or the device brand is Amazon, it hands control back through service.onUnlock;
 * otherwise it gets the WindowManager, builds the view through LockScreenViewController and adds
 * it with parameters from buildLayoutParams. onStop undoes this, fires any stored PendingIntent
 * and turns the torch off. A non-null mWindowManager marks an active session, and
 * LockService.isStarted is kept in step by onStart, onStop, hide and show.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.screenlock.LockService;
import com.welrovan.smart.android.search.utils.CameraHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

public class ScreenLockImpl implements ScreenLock {
    /**
     * Set by the constructor, so it points at the most recently constructed instance.
     */
    public static ScreenLockImpl _instance;
    private final Context mContext;
    private final LockService.ILockerService service;
    /**
     * The parameters the window was last added or updated with; onStop reuses this object to reset
     * system UI visibility before removal.
     */
    private WindowManager.LayoutParams mLayoutParam;
    /**
     * Non-null only between a successful start in onStart and onStop, which keeps onStart from
     * adding a second view.
     */
    private WindowManager mWindowManager;
    private View mMainView;
    /**
     * Stored by setPendingIntent and sent at most once, by onStop.
     */
    private PendingIntent pendingIntent;

    /**
     * Always stores the parameters but applies them only while a view is attached; a later onStart
     * replaces them through buildLayoutParams.
     */
    public void updateLayoutParam(WindowManager.LayoutParams l) {
        mLayoutParam = l;
        if (mMainView != null && mWindowManager != null)
            mWindowManager.updateViewLayout(mMainView, mLayoutParam);
    }

    /**
     * LockSetting is initialised here because onStart and buildLayoutParams read
     * LockSetting.get().
     */
    public ScreenLockImpl(LockService.ILockerService service) {
        _instance = this;
        mContext = service.getContext();
        this.service = service;
        LockSetting.init(mContext);
        AppSettings.initInstance(mContext);
        ThemeHelper.init(mContext);
    }

    /**
     * Posts notification 237, which opens the overlay permission screen; onStart cancels that id
     * once the overlay is added. Request code 41 with FLAG_UPDATE_CURRENT reuses one PendingIntent
     * across repeated posts. Any exception is swallowed so onStart still unlocks.
     */
    private void showAlertPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext == null)
                return;

            try {
                NotificationCompat.Builder b;
                // From Android O on, the builder takes a channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    b = new NotificationCompat.Builder(mContext, "_set_permission_channel");
                } else
                    b = new NotificationCompat.Builder(mContext);
                b.setContentText(mContext.getString(R.string.perm_notification_content));
                b.setContentTitle(mContext.getString(R.string.perm_notification_title));
                b.setSmallIcon(R.drawable.ic_launcher_home);
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                b.setContentIntent(PendingIntent.getActivity(
                        mContext,
                        41,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ));
                Notification notification = b.build();
                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(237, notification);
            } catch (Exception e) {

            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onStart(Intent intent) {
        // Each exit before the mWindowManager check calls service.onUnlock, so the service never
        // waits on an overlay that was not shown.
        if (!LockSetting.get().isLockScreenEnable()) {
            service.onUnlock();
        } else {
            try {
                // canDrawOverlays exists only from Android M on; an exception from the check is
                // treated like a missing permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
                    showAlertPermission();
                    service.onUnlock();
                    return;
                }
            } catch (Exception e) {
                service.onUnlock();
                return;

            }
            if (Build.BRAND.contains("Amazon")) {
                service.onUnlock();
            } else {
                // If a session is already active, a repeated onStart does nothing and does not
                // call onUnlock.
                if (mWindowManager == null) {
                    // Set before addView; if adding fails, onStop(true) clears it again.
                    LockService.isStarted = true;
                    try {
                        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(237);
                        mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                        mMainView = LockScreenViewController.getInstance().initView(mContext, this);
                        // buildLayoutParams must run after mWindowManager is assigned, because
                        // from KitKat on it reads the default display.
                        mWindowManager.addView(mMainView, buildLayoutParams());
                    } catch (Exception e) {
                        // Nothing is shown: what was set up is torn down and the service unlocked.
                        onStop(true);
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected LayoutParams buildLayoutParams() {
        LayoutParams p = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.OPAQUE
        );
        p.dimAmount = 1.0F;
        p.x = 0;
        p.y = 0;
        boolean unProtected = !LockSetting.get().isSecLockEnabled();
        if (unProtected && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            p.type = LayoutParams.TYPE_PHONE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (unProtected)
                p.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            else
                p.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            Point size = new Point();
            mWindowManager.getDefaultDisplay().getRealSize(size);
            p.width = LayoutParams.MATCH_PARENT;
            p.height = LayoutParams.MATCH_PARENT;
        }
        p.flags |= LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        p.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        if (!Build.BRAND.contains("Sony"))
            p.windowAnimations = android.R.style.Animation_Toast;
        // The final visibility is the value from getFullScreenSystemUiVisibility, which replaces
        // the value chosen in the KitKat branch.
        p.systemUiVisibility = getFullScreenSystemUiVisibility();
        // Stored so onStop and getWindowLayoutParams work on the same object the window was added
        // with.
        mLayoutParam = p;
        return p;
    }

    /**
     * Below KitKat the result is only LAYOUT_FULLSCREEN | FULLSCREEN; from KitKat on it adds
     * IMMERSIVE_STICKY and both navigation-hiding flags.
     */
    protected int getFullScreenSystemUiVisibility() {
        int visibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibility = visibility |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        return visibility;
    }

    @Override
    @SuppressLint("NewApi")
    public void onStop(boolean force) {
        if (mWindowManager != null) {
            if (mMainView != null) {
                // The controller is unregistered before the view leaves the window.
                LockScreenViewController.getInstance().unregister();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (Exception e) {

                        }
                        // Cleared even when sending failed, so the intent fires at most once.
                        pendingIntent = null;
                    }
                }
                // System UI visibility is reset before removal so the bars come back once the
                // overlay is gone. A view whose addView failed has no parent and is not removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mMainView.getParent() != null) {
                    mLayoutParam.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
                    mWindowManager.updateViewLayout(mMainView, mLayoutParam);
                }
                if (mMainView.getParent() != null) mWindowManager.removeView(mMainView);
                mMainView = null;
            }
            // The torch is switched off whenever a session ends, even if no view was built.
            CameraHandler.getCameraHandler().setTorchState(false);
            mWindowManager = null;
        }
        // Cleared whether or not an overlay was shown.
        LockService.isStarted = false;
        if (service == null) return;
        // onStart's failure path passes true so the service unlocks.
        if (force) {
            service.onUnlock();
        }
    }

    @Override
    public void onScreenOn() {
        LockScreenViewController.getInstance().onScreenOn();
    }

    @Override
    public void onScreenOff() {
        LockScreenViewController.getInstance().onScreenOff();
    }

    @Override
    public void hide() {
        // The window stays attached and is only set to GONE, so show can restore it without adding
        // it again.
        LockService.isStarted = false;
        LockScreenViewController.getInstance().onScreenOff();
        if (mMainView != null)
            mMainView.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // Reverses hide by making the view visible, marking the lock as started and telling the
        // controller the screen is on.
        if (mMainView != null)
            mMainView.setVisibility(View.VISIBLE);
        LockService.isStarted = true;
        LockScreenViewController.getInstance().onScreenOn();
    }

    /**
     * Returns the live parameters object; edits reach the window only through updateLayoutParam.
     */
    public WindowManager.LayoutParams getWindowLayoutParams() {
        return mLayoutParam;
    }

    @Override
    public void setPendingIntent(PendingIntent pi) {
        this.pendingIntent = pi;
    }
}
