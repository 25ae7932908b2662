/*
 * Sends broadcasts limited to this app, then idles the main looper so the receivers run before the
 * checks. THEME_CHANGED must delete the widget-preview journal but keep other cache files, make
 * the model list the installed app, and set the restart flag. A THEME_CHANGE with an empty package
 * must start nothing. The set-theme task must pay 20 coins once even when a theme is applied
 * twice.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.welrovan.smart.android.contest.DashboardActivity;
import com.welrovan.smart.android.contest.utils.UserPref;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeChangedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        // Without setPackage the broadcast would be implicit; scoping it to this package delivers
        // it to the app's own receivers.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeChangedClearsPreviewsAndReloads() throws Exception {
        // Only the journal is expected to be deleted, and the icons cache is kept as a control.
        File journal = new File(app.getCacheDir(), "widgetpreviews.db-journal");
        File other = new File(app.getCacheDir(), "icons.cache");
        assertTrue(journal.createNewFile() && other.createNewFile());
        ComponentName notes = new ComponentName("com.test.notes", "com.test.notes.Main");
        // Installed before the broadcast; the loop below looks for it in the model's app list.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        send(new Intent(ThemeChangedReceiver.THEME_CHANGED));
        assertFalse(journal.exists());
        assertTrue(other.exists());
        boolean reloaded = false;
        // The OR accumulates, so a single matching app anywhere in the list makes the check pass.
        for (AppInfo info : LauncherAppState.getInstance().getModel().getApps())
            reloaded |= notes.equals(info.componentName);
        assertTrue(reloaded);
        assertTrue(Launcher.mShouldRestart);
    }

    @Test
    public void themeChangeWithoutPackageDoesNothing() {
        send(new Intent(ThemeChangedReceiver.THEME_CHANGE).putExtra("package", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setThemeTaskPaysOnceWhenAThemeIsApplied() throws Exception {
        // The backend is started inside this test, and the finally block stops it even when an
        // assertion fails.
        BackendServer server = TestSupport.startBackend();
        try {
            TestSupport.signIn(app, "Ann", "ann@mail.test");
            DashboardActivity dashboard = LauncherTasksTest.openDashboard();
            UserPref user = UserSettings.get(app);
            long coins = user.getUserCoin();
            dashboard.findViewById(R.id.btn_contest_set_theme).performClick();
            Intent list = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(ThemesActivity.class.getName(), list.getComponent().getClassName());

            // The same list intent opens the themes screen twice and taps the first entry each
            // time. The balance must be 20 above the start after both rounds, so the second
            // application pays nothing.
            for (int round = 0; round < 2; round++) {
                ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class, list).setup().get();
                RecyclerView rv = (RecyclerView) themes.findViewById(R.id.rv_themes);
                rv.getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent apply = shadowOf(app).getNextStartedActivity();
                assertEquals(ApplyThemeActivity.class.getName(), apply.getComponent().getClassName());
                assertEquals("com.welrovan.theme.ocean", apply.getStringExtra("package"));
                assertEquals(coins + 20, user.getUserCoin());
                assertFalse(user.canEarnFromSetTheme());
            }
        } finally {
            TestSupport.stopBackend(server);
        }
    }
}
