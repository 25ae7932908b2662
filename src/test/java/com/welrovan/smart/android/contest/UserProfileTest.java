/*
 * Robolectric tests of the profile screen and the two lists it opens, transactions and
 * redemptions, against a backend started per test with Ann signed in. The openList helper clicks a
 * button, checks which activity the started intent names, builds that activity from the intent and
 * lays out its RecyclerView so rows exist as child views. The first test seeds one spent-coin
 * entry and two redemptions, reads both lists, then logs out and hands the result back to the
 * dashboard. The others cover an empty transaction list, and a sign-in through the dashboard
 * dialog for an account without a photo.
 */
package com.welrovan.smart.android.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.model.CoinStat;
import com.welrovan.smart.android.contest.model.Redeem;
import com.welrovan.smart.android.contest.utils.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private FirebaseUser user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        user = TestSupport.signIn(context, "Ann", "ann@mail.test");
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    /**
     * Returns the text of the TextView with the given id inside one list row.
     */
    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list screen the button opens, laid out. */
    private static RecyclerView openList(Activity from, int buttonId, Class<? extends Activity> screen) {
        from.findViewById(buttonId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early if the button opened some screen other than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets the list's data arrive through queued main-thread callbacks before layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerTransaction);
        // A RecyclerView creates row views only when measured and laid out; without these calls
        // getChildCount would stay 0. The 1000 by 2000 pixel bounds leave room for every seeded
        // row.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    @Test
    public void profileListsTransactionsAndRedemptionsThenLogsOut() {
        long now = System.currentTimeMillis();
        CoinStat spent = new CoinStat();
        spent.setKey("Redeem");
        spent.setCoin(-2500L);
        spent.setTime(now + 1000L);
        // The entry is stored under its own time as key, one second after now.
        FirebaseDatabase.getInstance().getReference("Users/" + user.getUid() + "/coin_stats/" + (now + 1000L)).setValue(spent);
        // Redemption 1 ran from ten days ago to seven days ago, so it is expired.
        FirebaseDatabase.getInstance().getReference("Users/" + user.getUid() + "/Redeem/1")
                .setValue(new Redeem(2500L, now - 10 * DAY, now - 7 * DAY));
        // Redemption 2 started a day ago and ends fourteen days from now, so it is still running.
        FirebaseDatabase.getInstance().getReference("Users/" + user.getUid() + "/Redeem/2")
                .setValue(new Redeem(5000L, now - DAY, now + 14 * DAY));

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.im_user_profile).performClick();
        // The dashboard opens the profile for a result, which is delivered by hand at the end of
        // the test.
        Intent profileIntent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, profileIntent).setup().get();
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("ann@mail.test", ((TextView) profile.findViewById(R.id.user_email)).getText().toString());

        RecyclerView stats = openList(profile, R.id.btn_transaction, UserTranactionsActivity.class);
        // Two rows are expected: the seeded -2500 entry and a +20 joining bonus that this test
        // does not write.
        assertEquals(2, stats.getChildCount());
        TextView minus = (TextView) stats.getChildAt(0).findViewById(R.id.adapter_item_transaction);
        assertEquals("Redeemed for ad free", text(stats.getChildAt(0), R.id.adapter_item_title));
        assertEquals("-2500", minus.getText().toString());
        // Spent amounts are shown in red and earned ones in black.
        assertEquals(Color.RED, minus.getCurrentTextColor());
        TextView plus = (TextView) stats.getChildAt(1).findViewById(R.id.adapter_item_transaction);
        assertEquals("Joining bonus", text(stats.getChildAt(1), R.id.adapter_item_title));
        assertEquals("+20", plus.getText().toString());
        assertEquals(Color.BLACK, plus.getCurrentTextColor());

        RecyclerView redeems = openList(profile, R.id.btn_redemption, UserRedemptionActivity.class);
        assertEquals(2, redeems.getChildCount());
        // The running redemption is listed first and the expired one second.
        assertEquals("Running", text(redeems.getChildAt(0), R.id.adapter_item_transaction));
        assertTrue(text(redeems.getChildAt(0), R.id.adapter_item_subtitle).startsWith("Expires on "));
        assertEquals("Expired", text(redeems.getChildAt(1), R.id.adapter_item_transaction));
        assertTrue(text(redeems.getChildAt(1), R.id.adapter_item_subtitle).startsWith("Expired on "));

        profile.findViewById(R.id.btn_logout).performClick();
        // Logout work completes through main-thread callbacks before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout resets the stored user id to an empty string.
        assertEquals("", UserSettings.get(context).getUserId());
        // Sends RESULT_OK for the profile request so the dashboard refreshes to its signed-out
        // name, Login.
        shadowOf(dashboard).receiveResult(profileIntent, Activity.RESULT_OK, null);
        assertEquals("Login", ((TextView) dashboard.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void noTransactionsShowsEmptyRow() {
        // Removing the whole coin_stats node also drops the joining bonus, leaving nothing to
        // list.
        FirebaseDatabase.getInstance().getReference("Users/" + user.getUid() + "/coin_stats").setValue(null);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // A second view on the profile, lin_transaction, opens the same transactions screen.
        RecyclerView stats = openList(profile, R.id.lin_transaction, UserTranactionsActivity.class);
        // An empty list still shows one placeholder row.
        assertEquals(1, stats.getChildCount());
        assertEquals("No records yet", text(stats.getChildAt(0), R.id.item_empty));
    }

    @Test
    public void accountWithoutPhotoOpensDashboardProfileAndBoard() throws Exception {
        // With nobody signed in, the dashboard shows a sign-in dialog when built; that dialog is
        // the one clicked below.
        FirebaseAuth.getInstance().signOut();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // The sign-in result carries a token, a name and an email but no photo extra.
        shadowOf(dashboard).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("idToken", "uid-bo")
                .putExtra("displayName", "Bo").putExtra("email", "bo@mail.test"));
        // Uses the dashboard test's helper to wait until the balance shows the 20-coin joining
        // bonus.
        DashboardTest.waitForCoins(dashboard, "20");
        assertEquals("Bo", DashboardTest.text(dashboard, R.id.tv_user_name));

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertEquals("bo@mail.test", ((TextView) profile.findViewById(R.id.user_email)).getText().toString());
        ScoreLeaderboardActivity board = Robolectric.buildActivity(ScoreLeaderboardActivity.class).setup().get();
        // The leaderboard must stay open after its queued work runs for a user without a photo.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(board.isFinishing());
    }
}
