/*
 * Drives DashboardActivity end to end against a local backend that is started before and stopped
 * after each test. It covers sign-in through the login dialog, daily check-in, the hourly bonus,
 * the lock-screen task, offline mode, a slow server-time reply and two coin updates landing
 * together. Most checks wait on the shown coin total through waitForCoins, which pumps the main
 * looper while background replies arrive. A few read database paths directly through
 * TestSupport.read.
 */
package com.welrovan.smart.android.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * A fresh backend for each test, reachable by the app while the test runs.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the dashboard shows the coins and has no load running. */
    static void waitForCoins(Activity a, String coins) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep each, about five seconds plus idle time. It
        // stops early only when the coin text matches and the spinner is GONE together. On
        // timeout, only the coin text is asserted.
        for (int i = 0; i < 250 && !(text(a, R.id.tv_user_coin_value).equals(coins)
                && a.findViewById(R.id.loading_view).getVisibility() == View.GONE); i++) {
            // Idling runs the results already posted to the main thread, and the sleep gives
            // network threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(coins, text(a, R.id.tv_user_coin_value));
    }

    @Test
    public void signInThenCheckInHourlyBonusAndLockTask() throws Exception {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        login.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        // Delivers a successful result for the pending sign-in request, carrying the token, name,
        // email and a photo URL on port 1.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("idToken", "uid-ann")
                .putExtra("displayName", "Ann").putExtra("email", "ann@mail.test")
                .putExtra("photoUrl", "http://127.0.0.1:1/ann.jpg"));
        // A new account starts at 20 coins, recorded as a single joining_bonus entry in
        // coin_stats.
        waitForCoins(a, "20");
        assertEquals("Ann", text(a, R.id.tv_user_name));
        Map<?, ?> stats = (Map<?, ?>) TestSupport.read("Users/uid-ann/coin_stats");
        // Reads the first map value only, so this relies on the joining bonus being the sole
        // record at this point.
        assertEquals("joining_bonus", ((Map<?, ?>) stats.values().iterator().next()).get("key"));

        a.findViewById(R.id.tv_checkin_daily).performClick();
        // Check-in pays 10 (20 to 30) and disables both the button and the day-1 marker.
        waitForCoins(a, "30");
        assertFalse(a.findViewById(R.id.tv_checkin_daily).isEnabled());
        assertFalse(a.findViewById(R.id.tv_day_1_circle).isEnabled());

        TextView hourly = (TextView) a.findViewById(R.id.tv_time_earn_checkin);
        assertTrue(hourly.isEnabled());
        hourly.performClick();
        // The hourly bonus pays 50 (30 to 80). The countdown may already have ticked, so the regex
        // accepts 2:59 or 3:00.
        waitForCoins(a, "80");
        assertFalse(hourly.isEnabled());
        assertTrue(hourly.getText().toString(), hourly.getText().toString().matches("Next bonus in:(2:59|3:00):\\d\\d"));

        a.findViewById(R.id.lin_contest_enable_lock).performClick();
        // The lock task pays 15 (80 to 95) and switches the lock-screen setting on.
        waitForCoins(a, "95");
        assertTrue(LockSetting.get().isLockScreenEnable());
        assertFalse(a.findViewById(R.id.btn_contest_enable_lock).isEnabled());

        // Reopened the same day: check-in and lock task stay done, nothing is paid again.
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A second dashboard instance reads the same stored state, so the total stays at 95.
        waitForCoins(again, "95");
        assertFalse(again.findViewById(R.id.tv_checkin_daily).isEnabled());
        assertFalse(again.findViewById(R.id.btn_contest_enable_lock).isEnabled());
        assertFalse(again.findViewById(R.id.tv_time_earn_checkin).isEnabled());
        again.findViewById(R.id.lin_contest_enable_lock).performClick();
        // Tapping the finished lock task again must leave the total at 95.
        waitForCoins(again, "95");
    }

    @Test
    public void offlineShowsBannerAndTapsOnlyMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // Removing every network makes the dashboard start in offline mode.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_no_network).getVisibility());
        Dialog login = ShadowDialog.getLatestDialog();
        login.dismiss();

        a.findViewById(R.id.tv_time_earn_checkin).performClick();
        a.findViewById(R.id.tv_checkin_daily).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither tap opened a new dialog: the latest is still the dismissed login dialog.
        assertTrue(ShadowDialog.getLatestDialog() == login && !login.isShowing());
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_toast);
        assertEquals("No network connection", message.getText().toString());
        // No user is signed in after the offline taps.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void loadsEndAsTheyCompleteWhileServerTimeIsLate() throws Exception {
        // With zero permits, each time request blocks in the handler until the test releases one,
        // so the test decides when the server time arrives.
        final Semaphore answer = new Semaphore(0);
        HttpServer time = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        time.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer.acquireUninterruptibly();
                // Replies with the current wall-clock milliseconds as plain text.
                byte[] now = String.valueOf(System.currentTimeMillis()).getBytes();
                exchange.sendResponseHeaders(200, now.length);
                exchange.getResponseBody().write(now);
                exchange.close();
            }
        });
        // A cached pool lets new requests be accepted while an earlier handler is blocked on the
        // semaphore.
        time.setExecutor(Executors.newCachedThreadPool());
        time.start();
        // Points the backend.url property at this time server, so the dashboard's server-time
        // request goes here.
        System.setProperty("backend.url", "http://127.0.0.1:" + time.getAddress().getPort() + "/");
        String uid = TestSupport.signIn(RuntimeEnvironment.getApplication(), "Ann", "ann@mail.test").getUid();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View spinner = a.findViewById(R.id.loading_view);

        // check-in tapped before the server time came: nothing starts, so the spinner ends with the loads
        a.findViewById(R.id.tv_checkin_daily).performClick();
        // One permit lets exactly one time reply through.
        answer.release();
        waitForCoins(a, "20");
        assertEquals(View.GONE, spinner.getVisibility());

        // back on the screen with the time late again: a coin change elsewhere ends no load
        controller.pause().stop().restart().resume();
        // Coming back to the screen sends a new time request, which blocks until the second
        // release.
        shadowOf(Looper.getMainLooper()).idle();
        // A coin change written from outside updates the shown total to 25 while the spinner stays
        // visible.
        FirebaseDatabase.getInstance().getReference("Users/" + uid + "/User/userCoin").setValue(25L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25", text(a, R.id.tv_user_coin_value));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        answer.release();
        waitForCoins(a, "25");
        assertEquals(View.GONE, spinner.getVisibility());
        // Stops the server with no delay; it is not in a finally block, so a failed assertion
        // leaves it running.
        time.stop(0);
    }

    @Test
    public void hourlyBonusAndAGameBonusTogetherBothCount() throws Exception {
        String uid = TestSupport.signIn(RuntimeEnvironment.getApplication(), "Ann", "ann@mail.test").getUid();
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitForCoins(a, "20");
        a.findViewById(R.id.tv_time_earn_checkin).performClick();
        // the game posts a score of 120, which pays 10 coins, while the hourly bonus is on its way
        ApiRef.get().addNewScore(a, uid, 120);
        // Both rewards count: 20 plus 50 hourly plus 10 from the score gives 80, both on screen
        // and in the database.
        waitForCoins(a, "80");
        assertEquals(80L, TestSupport.read("Users/" + uid + "/User/userCoin"));
    }
}
