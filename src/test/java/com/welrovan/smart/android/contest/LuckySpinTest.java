/*
 * Tests the lucky-spin screen against a local backend. It covers sign-in from the spin screen, the
 * 20 precomputed free spins and their prize dialogs, paid spins at 10 coins, renewal of a
 * played-out window, and extra spins earned by watching videos. Frames are paused, so the wheel
 * moves only as idleFor advances the looper clock, and stop polls the handler's enabled state to
 * see a spin end. SpinHelper's private state is read through reflection, and changed once.
 */
package com.welrovan.smart.android.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.model.WatchAdSpin;
import com.welrovan.smart.android.contest.utils.SpinHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LuckySpinTest {
    private BackendServer server;
    /**
     * The account id used for the sign-in result in the first test; seedPlayedOut replaces it with
     * the signed-in user's uid.
     */
    private String uid = "uid-ann";

    @Before
    public void setUp() throws Exception {
        // frames (the wheel's turn) only advance with the clock, so a spin's end can be watched
        ShadowChoreographer.setPaused(true);
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    interface Cond { boolean ok(); }

    /**
     * Tries up to 500 times, each step moving the looper clock 20 ms and sleeping 20 ms of real
     * time. It returns without failing if the condition never holds. The last idleFor flushes
     * whatever the final step posted.
     */
    static void waitFor(Cond c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.ok(); i++) {
            idleFor(20);
            Thread.sleep(20);
        }
        idleFor(20);
    }

    /**
     * Unlike idle(), this moves the looper's clock forward, so delayed tasks and paused frames due
     * within that time run.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        // getDeclaredField searches only class c, so c must be the class that declares the field,
        // not a subclass.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Sum of the user's coin records under the given key. */
    long recorded(String key) {
        // Idles first so pending database writes land, then sums the coin values of the coin_stats
        // entries whose key matches; it expects coin_stats to exist.
        idleFor(20);
        long sum = 0;
        for (Object o : ((Map<?, ?>) TestSupport.read("Users/" + uid + "/coin_stats")).values()) {
            Map<?, ?> m = (Map<?, ?>) o;
            if (key.equals(m.get("key"))) sum += ((Number) m.get("coin")).longValue();
        }
        return sum;
    }

    /** Taps the wheel and waits until it stops. */
    static void spin(Activity a) {
        // Leads to a spin only when one is allowed; otherwise the handler stays enabled and stop
        // returns at once.
        a.findViewById(R.id.sp_handler).performClick();
        stop(a);
    }

    static void stop(Activity a) {
        View handler = a.findViewById(R.id.sp_handler);
        // Steps up to 100 times by 100 ms of looper time, 10 simulated seconds in all, and returns
        // even if the handler is still disabled.
        for (int i = 0; i < 100 && !handler.isEnabled(); i++) idleFor(100);
    }

    private LuckySpinActivity start() throws InterruptedException {
        final LuckySpinActivity a = Robolectric.buildActivity(LuckySpinActivity.class).setup().get();
        // Moves the looper clock 5.1 s, then waits for the spin counter to show text containing
        // "left".
        idleFor(5100);
        waitFor(new Cond() { public boolean ok() { return text(a, R.id.tv_sp_left).contains("left"); } });
        return a;
    }

    /** A signed-in user with the coins whose 20 free spins are played; they renew after expireTime. */
    private void seedPlayedOut(long coins, long expireTime) {
        // Writes one spin record keyed 1000 with total and played both 20, so the window is used
        // up until expireTime.
        uid = TestSupport.signIn(RuntimeEnvironment.getApplication(), "Ann", "ann@mail.test").getUid();
        FirebaseDatabase.getInstance().getReference("Users/" + uid + "/User/userCoin").setValue(coins);
        Map<String, Object> spin = new HashMap<>();
        spin.put("total", 20);
        spin.put("played", 20);
        spin.put("startTime", 1000L);
        spin.put("expireTime", expireTime);
        FirebaseDatabase.getInstance().getReference("Users/" + uid + "/lucky_spin/spins/1000").setValue(spin);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signInThenFreeSpinsEndAsComputedAndPlayOnCostsTen() throws Exception {
        final LuckySpinActivity a = Robolectric.buildActivity(LuckySpinActivity.class).setup().get();
        idleFor(5100);
        // Signed out: the login panel is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_login).getVisibility());
        a.findViewById(R.id.sp_handler).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertNotNull(first.findViewById(R.id.sign_in_button));
        a.findViewById(R.id.btn_watch_ads).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        // Watching a video also asks for sign-in, and it opens a dialog separate from the one the
        // wheel tap opened.
        assertNotSame(first, login);
        login.findViewById(R.id.sign_in_button).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("idToken", uid).putExtra("displayName", "Ann")
                        .putExtra("email", "ann@mail.test").putExtra("photoUrl", server.url() + "ann.jpg"));
        waitFor(new Cond() { public boolean ok() { return text(a, R.id.tv_sp_left).contains("left"); } });
        assertEquals("20 of 20 free spins left", text(a, R.id.tv_sp_left));
        assertEquals("20", text(a, R.id.tv_coin_value));

        // what SpinHelper computed for the 20 free spins
        List<String> out = (List<String>) field(field(a, BaseLuckySpinActivity.class, "spinHelper"),
                SpinHelper.class, "calculateOutput");
        // its plan: one prize of each coin value, in slots 0-1, 5-9, 10-14 and 15-19; ads or nothing elsewhere
        String plan = "";
        // Each entry of out is "<n>C" for coins, "AD1" to "AD3", or "NONE".
        Set<Integer> prizes = new TreeSet<>();
        for (int i = 0; i < 20; i++) {
            String r = out.get(i);
            if (r.endsWith("C")) {
                // Maps a coin slot to a group letter: 0-1 gives 'a', 2-4 gives 'x', and from 5 on
                // i/5-1 indexes "bcd". For example, slot 12 gives 12/5-1=1, which is 'c'. So
                // "abcd" means one coin slot in each group and none in 2-4.
                plan += i < 2 ? "a" : i < 5 ? "x" : "bcd".charAt(i / 5 - 1);
                prizes.add(Integer.parseInt(r.replace("C", "")));
            } else {
                assertTrue(r, r.matches("NONE|AD[123]"));
            }
        }
        assertEquals("abcd", plan);
        // The TreeSet sorts the values, so four distinct prizes 5, 10, 15 and 20 must appear.
        assertEquals("[5, 10, 15, 20]", prizes.toString());
        long coins = 20;
        for (int i = 0; i < 20; i++) {
            // Comparing the shown-dialog count before and after tells whether this spin opened a
            // dialog.
            int before = ShadowDialog.getShownDialogs().size();
            spin(a);
            String r = out.get(i);
            Dialog d = ShadowDialog.getShownDialogs().size() > before ? ShadowDialog.getLatestDialog() : null;
            // the last free spin may turn an ad into coins
            if (r.endsWith("C") || i == 19 && r.startsWith("AD") && d != null) {
                TextView won = d.findViewById(R.id.tv_coin_vales);
                // Takes the first space-separated word of the dialog text as the amount, so a text
                // starting "15 " counts 15 coins.
                long c = Long.parseLong(won.getText().toString().split(" ")[0]);
                assertTrue(i + ": " + c, r.equals(c + "C") || i == 19);
                coins += c;
                d.findViewById(R.id.btn_dialog_close).performClick();
            } else if (r.equals("NONE")) {
                // A NONE result shows a dialog that is closed with "no thanks".
                d.findViewById(R.id.tv_no_thanks).performClick();
            } else {
                assertNull(i + ": " + r, d);
                assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ad_loading).getVisibility());
                idleFor(2100);
                assertEquals(View.GONE, a.findViewById(R.id.layout_ad_loading).getVisibility());
            }
            assertEquals(coins + "", text(a, R.id.tv_coin_value));
        }
        assertEquals("0 of 20 free spins left", text(a, R.id.tv_sp_left));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_finished).getVisibility());
        // Free-spin winnings recorded under spins_earns equal the final total minus the starting
        // 20.
        assertEquals(coins - 20, recorded("spins_earns"));

        // With the free spins used up, the wheel opens a play-again dialog instead of spinning.
        a.findViewById(R.id.sp_handler).performClick();
        Dialog noFree = ShadowDialog.getLatestDialog();
        ((CheckBox) noFree.findViewById(R.id.check_rule)).setChecked(true);
        noFree.findViewById(R.id.ib_spdl_play_again).performClick();
        // Playing again costs 10 coins at once, and the disabled handler shows the paid spin has
        // started.
        assertEquals(coins - 10 + "", text(a, R.id.tv_coin_value));
        assertFalse(a.findViewById(R.id.sp_handler).isEnabled());
        stop(a);
        idleFor(2100);
        // "don't ask me again": the next spin is paid without the dialog
        coins = Long.parseLong(text(a, R.id.tv_coin_value));
        // Dialog count before the tap; it must not change, because the checked rule skips the
        // dialog.
        int before = ShadowDialog.getShownDialogs().size();
        a.findViewById(R.id.sp_handler).performClick();
        assertEquals(coins - 10 + "", text(a, R.id.tv_coin_value));
        assertFalse(a.findViewById(R.id.sp_handler).isEnabled());
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        stop(a);
        // Two paid spins are recorded as -10 each under spins_play.
        assertEquals(-20, recorded("spins_play"));
    }

    @Test
    public void playedOutWindowRenewsAfterSixHoursElseNeedsTenCoins() throws Exception {
        // The window ends an hour ahead, and 5 coins are below the 10 a paid spin costs, so the
        // wheel shows the low-coin alert and stays enabled.
        seedPlayedOut(5, System.currentTimeMillis() + 3600000L);
        LuckySpinActivity a = start();
        assertEquals("0 of 20 free spins left", text(a, R.id.tv_sp_left));
        a.findViewById(R.id.sp_handler).performClick();
        assertEquals(a.getString(R.string.cn_less_coin),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(a.findViewById(R.id.sp_handler).isEnabled());

        // An expireTime already past makes the screen renew the window to 20 free spins.
        seedPlayedOut(5, System.currentTimeMillis() - 1);
        a = start();
        assertEquals("20 of 20 free spins left", text(a, R.id.tv_sp_left));
    }

    @Test
    public void watchedVideoAddsASpinThreeTimesPerQuarterHour() throws Exception {
        seedPlayedOut(0, System.currentTimeMillis() + 3600000L);
        final LuckySpinActivity a = start();
        for (int i = 1; i <= 3; i++) {
            // The backend counts time requests, and each accepted video triggers one, which the
            // test waits for.
            final int n = server.timeRequests();
            a.findViewById(R.id.btn_watch_ads).performClick();
            waitFor(new Cond() { public boolean ok() { return server.timeRequests() > n; } });
            // Expected counts are 1, 1 and 2. The first extra spin is played right away, so the
            // later watches show 1 and then 2.
            assertEquals((i == 1 ? 1 : i - 1) + " extra spins left", text(a, R.id.tv_sp_left));
            if (i == 1) {
                spin(a);
                assertEquals("0 of 20 free spins left", text(a, R.id.tv_sp_left));
                idleFor(20);
                // The extra spin is recorded as played under spins_ads.
                assertEquals(1L, TestSupport.read("Users/" + uid + "/lucky_spin/spins_ads/played"));
            }
        }
        a.findViewById(R.id.btn_watch_ads).performClick();
        TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.message_toast);
        // A fourth watch inside the window is refused with a toast, and the count stays at 2.
        assertTrue(msg.getText().toString(), msg.getText().toString().contains("Watch after 14 Min"));
        assertEquals("2 extra spins left", text(a, R.id.tv_sp_left));

        // a quarter hour later (the app reads the wall clock, which the test cannot move)
        ((WatchAdSpin) field(field(a, BaseLuckySpinActivity.class, "spinHelper"), SpinHelper.class, "mAdSpin"))
                .setExpireTime(System.currentTimeMillis() - 1);
        // The helper's ad-spin object was changed in place on the running activity, so this tap
        // sees the expired window without a restart.
        a.findViewById(R.id.btn_watch_ads).performClick();
        assertEquals("1 extra spins left", text(a, R.id.tv_sp_left));
    }
}
