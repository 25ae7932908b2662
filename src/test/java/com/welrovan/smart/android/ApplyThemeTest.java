package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplyThemeTest {
    private static final String OCEAN = "com.welrovan.theme.ocean";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // startActivity throws for intents nothing resolves, as on a device
        shadowOf(app).checkActivities(true);
    }

    private ApplyThemeActivity apply() throws InterruptedException {
        ApplyThemeActivity a = Robolectric.buildActivity(ApplyThemeActivity.class,
                new Intent(app, ApplyThemeActivity.class).putExtra("package", OCEAN)).setup().get();
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(a.isFinishing());
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress_applying)).getProgress());
        assertEquals(OCEAN, app.getSharedPreferences("_app", Context.MODE_PRIVATE).getString("_icon_pack", null));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(Launcher.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        return a;
    }

    private boolean themeChangedSent() {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (ThemeChangedReceiver.THEME_CHANGED.equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void applyThemeSetsItAndOpensHome() throws Exception {
        AppSettings.get().setAppFirstLaunch(false);
        apply();
        assertTrue(themeChangedSent());
        assertTrue(Launcher.mShouldRestart);
    }

    @Test
    public void firstLaunchEndsWithoutThemeChanged() throws Exception {
        apply();
        assertFalse(themeChangedSent());
        assertFalse(AppSettings.get().isAppFirstLaunch());
    }
}
