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
import android.provider.Settings;

import com.welrovan.smart.android.HideAppTest;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DefaultHomeTest {
    private static final ComponentName OTHER_HOME = new ComponentName("com.other.home", "com.other.home.Home");
    private Activity host;
    private PackageManager pm;

    @Before
    public void setUp() {
        HideAppTest.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        pm = host.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(OTHER_HOME);
        shadowOf(pm).addIntentFilterForActivity(OTHER_HOME, homeFilter());
    }

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static void makeDefault(PackageManager pm, ComponentName home) {
        pm.clearPackagePreferredActivities(OTHER_HOME.getPackageName());
        pm.clearPackagePreferredActivities("com.welrovan.smart.android");
        pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }

    private String started() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + " " + intent.getCategories() + " " + intent.getData();
    }

    @Test
    public void noDefaultShowsTheChooser() {
        shadowOf(pm).setShouldShowActivityChooser(true);
        assertFalse(HomeUtils.isDefaultSet(host));
        HomeUtils.setHomeTask(host, Launcher.class);
        assertEquals("android.intent.action.MAIN [android.intent.category.HOME, android.intent.category.DEFAULT] null", started());
        assertEquals(host.getString(R.string.home_select_always), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherDefaultIsClearedAndItsSettingsOpen() {
        makeDefault(pm, OTHER_HOME);
        assertFalse(HomeUtils.isDefaultSet(host));
        HomeUtils.setHomeTask(host, Launcher.class);
        // MockHome enabled for a moment (home intent), then Launcher, then the default's app info
        assertEquals("android.intent.action.MAIN [android.intent.category.HOME, android.intent.category.DEFAULT] null", started());
        assertEquals(Launcher.class.getName(), started());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " null package:com.other.home", started());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(host, MockHome.class)));
        assertEquals(host.getString(R.string.home_appinfo), ShadowToast.getTextOfLatestToast());

        HomeUtils.cleanHome(host);
        assertEquals(host.getString(R.string.home_select_tap_always), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vendorHomeScreenWins() {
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
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
