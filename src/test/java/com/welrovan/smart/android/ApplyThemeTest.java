/*
 * Drives ApplyThemeActivity under Robolectric with a "package" extra and checks what applying a
 * theme leaves behind: the progress bar at 100, the package stored as "_icon_pack" in the "_app"
 * preferences, a system wallpaper set, and Launcher started next. The tests then differ by
 * first-launch state and by which package is applied, including whether theme icons reach the home
 * grid.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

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
        return apply(OCEAN);
    }

    private ApplyThemeActivity apply(String pkg) throws InterruptedException {
        ApplyThemeActivity a = Robolectric.buildActivity(ApplyThemeActivity.class,
                new Intent(app, ApplyThemeActivity.class).putExtra("package", pkg)).setup().get();
        // Alternates running queued main-looper tasks with 20 ms sleeps until the activity
        // finishes, for at most 300 rounds (at least 6 s of sleep). If it never finishes, the
        // assertion below fails.
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(a.isFinishing());
        // All these checks run after finishing, so they describe the end state rather than the
        // progress along the way.
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress_applying)).getProgress());
        assertEquals(pkg, app.getSharedPreferences("_app", Context.MODE_PRIVATE).getString("_icon_pack", null));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(Launcher.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        return a;
    }

    private boolean themeChangedSent() {
        // Scans every broadcast sent so far in this test for the THEME_CHANGED action.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (ThemeChangedReceiver.THEME_CHANGED.equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void applyThemeSetsItAndOpensHome() throws Exception {
        // Clearing the first-launch flag is what makes THEME_CHANGED expected, as
        // firstLaunchEndsWithoutThemeChanged shows by leaving it set. Launcher.mShouldRestart is a
        // static flag that applying must raise.
        AppSettings.get().setAppFirstLaunch(false);
        apply();
        assertTrue(themeChangedSent());
        assertTrue(Launcher.mShouldRestart);
    }

    /** The home grid's icon resource for each app label. */
    private Map<String, Integer> homeIcons() {
        // Building Launcher runs its full setup, and its window must show the wallpaper. Icons are
        // then keyed by app title from the launcher model, paired with the resource id each
        // drawable was created from.
        Launcher home = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        Map<String, Integer> icons = new HashMap<>();
        for (AppInfo info : LauncherAppState.getInstance().getModel().getApps())
            icons.put(info.title.toString(), shadowOf(info.icon).getCreatedFromResId());
        return icons;
    }

    @Test
    public void themeIconsShowOnHomeUntilOwnPackageApplied() throws Exception {
        // Three apps are installed through HideAppTest's helper: two ordinary ones and the theme
        // package itself.
        HideAppTest.installApp("com.test.notes", "com.test.notes.Main", "Notes");
        HideAppTest.installApp("com.test.camera", "com.test.camera.Main", "Camera");
        HideAppTest.installApp(OCEAN, OCEAN + ".Main", "Ocean");
        // the theme package holds a drawable for Notes only
        Resources own = app.getResources();
        // The fake theme resources answer only the drawable lookup "com_test_notes" in OCEAN,
        // mapping it to ic_launcher_home; any other lookup returns 0, meaning not found. The test
        // therefore expects the lookup name to be the app's package with dots as underscores.
        ShadowPackageManager.resources.put(OCEAN, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("com_test_notes") && type.equals("drawable") && pkg.equals(OCEAN) ? R.drawable.ic_launcher_home : 0;
            }
        });
        apply();
        Map<String, Integer> icons = homeIcons();
        // Notes must take the theme's drawable, while Camera, which has none in the theme, must
        // keep a different icon.
        assertEquals(R.drawable.ic_launcher_home, (int) icons.get("Notes"));
        assertNotEquals(R.drawable.ic_launcher_home, (int) icons.get("Camera"));

        // Applying the launcher's own package must drop the theme icons again, so Notes no longer
        // shows the theme drawable.
        apply(app.getPackageName());
        assertNotEquals(R.drawable.ic_launcher_home, (int) homeIcons().get("Notes"));
    }

    @Test
    public void firstLaunchEndsWithoutThemeChanged() throws Exception {
        // The first-launch flag is left as the fresh app has it. Applying must then skip the
        // THEME_CHANGED broadcast and clear the flag.
        apply();
        assertFalse(themeChangedSent());
        assertFalse(AppSettings.get().isAppFirstLaunch());
    }
}
