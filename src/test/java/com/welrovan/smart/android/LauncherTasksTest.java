/*
 * Tests for the dashboard's daily tasks that open the launcher. Each task button starts an intent
 * that is passed to a new Launcher, and the user's coins must rise by 10 exactly once; a later
 * intent carrying the same extra must not pay again. setUp starts the local backend, installs
 * three apps, signs a user in and waits for the dashboard to load today's tasks, and tearDown
 * stops the backend.
 */
package com.welrovan.smart.android;

import static com.welrovan.smart.android.HideAppTest.installApp;
import static com.welrovan.smart.android.HideAppTest.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import com.welrovan.smart.android.contest.DashboardActivity;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.UserPref;
import com.welrovan.smart.android.contest.utils.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTasksTest {
    private BackendServer server;
    private DashboardActivity dashboard;
    private UserPref user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        installApp("com.test.calc", "com.test.calc.Main", "Calculator");
        installApp("com.test.calendar", "com.test.calendar.Main", "Calendar");
        installApp("com.test.camera", "com.test.camera.Main", "Camera");
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.signIn(context, "Ann", "ann@mail.test");
        user = UserSettings.get(context);
        dashboard = openDashboard();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    /** The dashboard, once it has loaded today's tasks. */
    public static DashboardActivity openDashboard() throws InterruptedException {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        UserPref user = UserSettings.get(dashboard);
        long today = ContestUtils.getDateKey(System.currentTimeMillis());
        // Polls up to 300 times with 20 ms real sleeps, about 6 s. The sleeps give work outside
        // the main looper time to finish, and each idle delivers whatever it has posted back.
        // Loading counts as done when the stored date key equals today's.
        for (int i = 0; i < 300 && user.getDateKey() != today; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(today, user.getDateKey());
        return dashboard;
    }

    /**
     * Clicks a task button and returns the intent the dashboard started, or null if it started
     * none.
     */
    private Intent runTask(int buttonId) {
        dashboard.findViewById(buttonId).performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void searchTaskFindsAppsAndPaysOnce() {
        long coins = user.getUserCoin();
        // The task's intent becomes the Launcher's starting intent, as the system would deliver
        // it.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                runTask(R.id.btn_contest_search)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) controller.get().findViewById(R.id.search_input)).setText("cal");
        // "cal" matches Calculator and Calendar but not Camera, and the labels are expected in
        // that order.
        assertEquals(Arrays.asList("Calculator", "Calendar"),
                labels((AdapterView<?>) controller.get().findViewById(R.id.search_list)));
        // Paying 10 coins also clears the search task's earn flag.
        assertEquals(coins + 10, user.getUserCoin());
        assertFalse(user.canEarnFromSearch());

        // A fresh user-search intent delivered to the same activity must leave the balance
        // unchanged.
        controller.newIntent(new Intent(dashboard, Launcher.class).putExtra("_action_user_search", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(coins + 10, user.getUserCoin());
    }

    @Test
    public void boostTaskSaysHowManyAndPaysOnce() {
        long coins = user.getUserCoin();
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                runTask(R.id.btn_contest_boost)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The count shown is expected to be 3, the number of apps installed in setUp.
        assertTrue(ShadowToast.showedToast(controller.get().getString(R.string.boost_done, 3)));
        assertEquals(coins + 10, user.getUserCoin());
        assertFalse(user.canEarnBoostPhone());

        // A second boost intent must not pay again.
        controller.newIntent(new Intent(dashboard, Launcher.class).putExtra("_action_boost", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(coins + 10, user.getUserCoin());
    }
}
