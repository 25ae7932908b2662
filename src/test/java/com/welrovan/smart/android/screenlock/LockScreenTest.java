/*
 * Robolectric tests of the lock screen flow. ScreenRecieverService reacts to the screen-off
 * broadcast by starting LockService when the lock setting is on, and LockService adds a
 * full-screen window view holding an unlock button. The tests enable the setting through the
 * dashboard or directly, start services from the intents the app records, and count lock views in
 * the window manager. Unlocking must remove the view, turn the torch off, clear
 * LockService.isStarted and stop the service. Without overlay permission, LockService stops and
 * posts a notification that opens the overlay permission settings.
 */
package com.welrovan.smart.android.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pridanor.launcher.LauncherInit;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.DashboardActivity;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lock views in the window manager (activity windows left out). */
    private List<View> lockViews() {
        // Shadow of the window manager, which lists every view added to it.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        // Activity windows such as the dashboard's are listed too, so only views holding the
        // unlock button are counted.
        for (View v : wm.getViews())
            if (v.findViewById(R.id.btn_unlock) != null)
                views.add(v);
        return views;
    }

    private ServiceController<LockService> startLock(Intent intent) {
        // Uses start id 1; the intent may be null, as in two of the tests.
        return Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void settingOffUnlocksAtOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        // The lock setting is not turned on in this test, so screen-off is expected to start no
        // service.
        Robolectric.buildService(ScreenRecieverService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        LockService service = startLock(null).get();
        // A LockService started while the setting is off stops itself at once and adds no view.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(lockViews().isEmpty());
    }

    @Test
    public void dashboardTaskThenScreenOffShowsLockViewUntilUnlock() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        CameraManager cm = app.getSystemService(CameraManager.class);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowFlash = Shadow.extract(flash);
        // A camera with a flash unit and its torch switched on lets the test check that unlocking
        // turns the torch off.
        shadowFlash.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", flash);
        cm.setTorchMode("0", true);

        TestSupport.signIn(app, "Ann", "ann@mail.test");
        // The backend runs only around the dashboard click and is stopped in finally even if the
        // click throws.
        BackendServer server = TestSupport.startBackend();
        try {
            Robolectric.buildActivity(DashboardActivity.class).setup().get()
                    .findViewById(R.id.lin_contest_enable_lock).performClick();
        } finally {
            TestSupport.stopBackend(server);
        }
        // The click both turns the setting on and starts the screen receiver service.
        assertTrue(LockSetting.get().isLockScreenEnable());
        Intent receiver = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecieverService.class.getName(), receiver.getComponent().getClassName());
        // Running the started intent as a service makes its screen-off handling active before the
        // broadcast.
        Robolectric.buildService(ScreenRecieverService.class, receiver).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), lock.getComponent().getClassName());

        ServiceController<LockService> controller = startLock(lock);
        // Screen-on after locking must leave the lock view in place.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LockService.isStarted);
        assertEquals(1, lockViews().size());
        View view = lockViews().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        // The view covers the whole screen in both directions.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.height);
        assertFalse(((TextView) view.findViewById(R.id.tv_lock_time)).getText().toString().isEmpty());

        // A second start command must not add a second view.
        controller.startCommand(0, 2);
        assertEquals(1, lockViews().size());

        view.findViewById(R.id.btn_unlock).performClick();
        assertTrue(lockViews().isEmpty());
        // The torch that was switched on earlier is off after unlock.
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertFalse(LockService.isStarted);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void appStartWithLockOnArmsScreenOffAgain() {
        ShadowSettings.setCanDrawOverlays(true);
        LockSetting.get().setLockScreenEnable(true);
        // The setting stays on across init, so init is expected to start the screen receiver
        // service again.
        LauncherInit.init(app); // the process starting again, as after a reboot
        Intent receiver = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecieverService.class.getName(), receiver.getComponent().getClassName());
        Robolectric.buildService(ScreenRecieverService.class, receiver).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        startLock(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lockViews().size());
        lockViews().get(0).findViewById(R.id.btn_unlock).performClick();
        assertTrue(lockViews().isEmpty());
    }

    @Test
    public void noOverlayPermissionAsksByNotification() {
        ShadowSettings.setCanDrawOverlays(false);
        LockSetting.get().setLockScreenEnable(true);
        // With the setting on but overlay permission denied, the service stops itself without
        // adding a view.
        LockService service = startLock(null).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(lockViews().isEmpty());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The permission request notification has id 237.
        Notification n = shadowOf(nm).getNotification(237);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, open.getAction());
    }
}
