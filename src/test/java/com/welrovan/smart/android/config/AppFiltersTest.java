/*
 * Checks, under Robolectric, that the launcher's app grid and its search list filter the same
 * installed apps differently. Four activities in three packages are installed, and the launcher is
 * started with the user-search extra. Once the main looper has drained, the labels each list shows
 * are compared in order.
 */
package com.welrovan.smart.android.config;

import static com.welrovan.smart.android.HideAppTest.installApp;
import static com.welrovan.smart.android.HideAppTest.labels;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppFiltersTest {
    /**
     * This package gets two activities below, so the test can tell whether a filter drops a whole
     * package or only some of its activities.
     */
    private static final String THEME_PKG = "com.pridanor.launcher.wallpaper.theme";

    @Test
    public void gridAndSearchKeepThemesOut() {
        installApp("com.test.notes", "com.test.notes.Main", "Notes");
        // a package of the theme catalog in assets/themes.json
        installApp("com.welrovan.theme.ocean", "com.welrovan.theme.ocean.Main", "Ocean");
        installApp(THEME_PKG, THEME_PKG + ".ThemesActivity", "Themes");
        installApp(THEME_PKG, THEME_PKG + ".MainActivity", "Wallpaper");
        // The launcher's own entry shows up in both lists, which is why "Welrovan Launcher"
        // appears in each expected list.
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent().putExtra("_action_user_search", true)).setup().get();
        // Runs the main-looper tasks posted during setup, so both adapters hold their items before
        // the labels are read.
        shadowOf(Looper.getMainLooper()).idle();

        // MyAppFilter: catalog themes out, of the theme package only ThemesActivity
        assertEquals(Arrays.asList("Notes", "Themes", "Welrovan Launcher"),
                labels((AdapterView<?>) launcher.findViewById(R.id.apps_grid)));
        // SearchAppFilter: only the theme package's other activities out
        assertEquals(Arrays.asList("Notes", "Ocean", "Themes", "Welrovan Launcher"),
                labels((AdapterView<?>) launcher.findViewById(R.id.search_list)));
    }
}
