/*
 * Tests the default-home logic against Robolectric's shadow package manager. setUp registers a
 * competing home activity with a MAIN/HOME/DEFAULT filter, and makeDefault picks which component
 * is the preferred home. Each test then calls HomeUtils and reads back the intents the host
 * started, one per started() call, along with the latest toast. One test also runs the dashboard's
 * set-default task against a local backend and checks that the coin reward is paid once.
 */
package com.welrovan.smart.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherTasksTest;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.DashboardActivity;
import com.welrovan.smart.android.contest.utils.UserPref;
import com.welrovan.smart.android.contest.utils.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultHomeTest {
    /**
     * A competing home app that exists only in the shadow package manager, where it is registered
     * for each test in setUp.
     */
    private static final ComponentName OTHER_HOME = new ComponentName("com.other.home", "com.other.home.Home");
    /**
     * Plain activity used as the context for HomeUtils; the intents it starts queue on its shadow
     * and started() pops them.
     */
    private Activity host;
    private PackageManager pm;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        pm = host.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(OTHER_HOME);
        shadowOf(pm).addIntentFilterForActivity(OTHER_HOME, homeFilter());
    }

    /**
     * The same filter registers OTHER_HOME and is passed to addPreferredActivity, so the preferred
     * entry matches what a home intent resolves to.
     */
    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Clears the preferred entries of both candidate packages first, so a choice left by an
     * earlier call cannot stay beside the new one.
     */
    static void makeDefault(PackageManager pm, ComponentName home) {
        pm.clearPackagePreferredActivities(OTHER_HOME.getPackageName());
        pm.clearPackagePreferredActivities("com.welrovan.smart.android");
        pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }

    private String started() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Explicit intents come back as their class name, and implicit ones as action plus " HOME"
        // or plus the data URI. For example, the app-details intent for the other home gives the
        // action followed by " package:com.other.home".
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + (intent.hasCategory(Intent.CATEGORY_HOME) ? " HOME" : " " + intent.getData());
    }

    @Test
    public void setDefaultFromDashboardPaysOnce() throws Exception {
        // The backend runs only for this test, and the finally block stops it even when an
        // assertion fails.
        BackendServer server = TestSupport.startBackend();
        try {
            makeDefault(pm, OTHER_HOME);
            TestSupport.signIn(host, "Ann", "ann@mail.test");
            UserPref user = UserSettings.get(host);
            DashboardActivity dashboard = LauncherTasksTest.openDashboard();
            dashboard.findViewById(R.id.btn_contest_set_default).performClick();
            Intent settings = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            // Baseline taken after the settings screen opens but before any home screen resumes.
            long coins = user.getUserCoin();

            ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The launcher resumes while the other app is still the default, so no coins are paid
            // yet.
            assertEquals(coins, user.getUserCoin());
            // the user picks this launcher as the default home
            makeDefault(pm, new ComponentName(host, Launcher.class));
            // Two pause/resume cycles after this launcher becomes the default. The first pays 20,
            // and the second must add nothing, so both checks expect the baseline plus 20.
            for (int i = 0; i < 2; i++) {
                home.pause().resume();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(coins + 20, user.getUserCoin());
            }
            assertFalse(user.canEarnBySetDefault());
        } finally {
            TestSupport.stopBackend(server);
        }
    }

    @Test
    public void noDefaultShowsTheChooser() {
        // With the chooser forced on, the test expects no default to be found, and setHomeTask
        // sends a bare home intent.
        shadowOf(pm).setShouldShowActivityChooser(true);
        assertFalse(HomeUtils.isDefaultSet(host));
        HomeUtils.setHomeTask(host, Launcher.class);
        assertEquals(Intent.ACTION_MAIN + " HOME", started());
        assertEquals(host.getString(R.string.home_select_always), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherDefaultIsClearedAndItsSettingsOpen() {
        makeDefault(pm, OTHER_HOME);
        assertFalse(HomeUtils.isDefaultSet(host));
        HomeUtils.setHomeTask(host, Launcher.class);
        // latest first: the default's app info, after Launcher and the home intent sent while
        // MockHome was enabled
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.other.home", started());
        assertEquals(Launcher.class.getName(), started());
        assertEquals(Intent.ACTION_MAIN + " HOME", started());
        // MockHome is left disabled once the flow ends, even though its home intent was sent while
        // it was enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(host, MockHome.class)));
        assertEquals(host.getString(R.string.home_appinfo), ShadowToast.getTextOfLatestToast());

        // After the app-info flow, cleanHome shows the tap-always hint rather than the app-info
        // toast.
        HomeUtils.cleanHome(host);
        assertEquals(host.getString(R.string.home_select_tap_always), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vendorHomeScreenWins() {
        // Once the vendor home component resolves, setHomeTask starts it directly instead of going
        // through the default-home flow.
        shadowOf(pm).addActivityIfNotPresent(IntentUtils.getMIHomeIntent().getComponent());
        HomeUtils.setHomeTask(host, Launcher.class);
        assertEquals(IntentUtils.getMIHomeIntent().getComponent().getClassName(), started());
        assertEquals(host.getString(R.string.home_miui), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thisAppAsDefaultNeedsNothing() {
        makeDefault(pm, new ComponentName(host, Launcher.class));
        assertTrue(HomeUtils.isDefaultSet(host));
        HomeUtils.setHomeTask(host, Launcher.class);
        // When this launcher is already the preferred home, nothing is started at all.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
