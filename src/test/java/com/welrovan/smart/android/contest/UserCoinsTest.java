/*
 * Robolectric tests of the coin-redemption screen, each run against a backend started in setUp and
 * a user signed in as Ann. The open helper writes a coin balance under the user's database node,
 * builds the screen and drains the main looper so the balance is shown. The alertTitle helper
 * clicks a redeem button and reads the title of the dialog it raised. One test confirms a 3-day
 * redemption and follows it into the database, the local settings and the dashboard; the other
 * walks the refusal alerts, changing one condition at a time.
 */
package com.welrovan.smart.android.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.utils.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserCoinsTest {
    /**
     * One day in milliseconds, 86,400,000; the long literals keep the product in long arithmetic.
     */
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

    private UserCoinsActivity open(long coins) {
        // Written before the activity is built so the balance is already in place when the screen
        // loads it.
        FirebaseDatabase.getInstance().getReference("Users/" + user.getUid() + "/User/userCoin").setValue(coins);
        UserCoinsActivity a = Robolectric.buildActivity(UserCoinsActivity.class).setup().get();
        // Runs the callbacks queued on the main thread, such as database values delivered after
        // setup.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String alertTitle(UserCoinsActivity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        // Reads the most recently shown dialog, so the click must raise one for this to read the
        // right title.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void redeemThreeDaysAdFree() throws Exception {
        UserCoinsActivity a = open(3000L);
        TextView coins = (TextView) a.findViewById(R.id.tv_user_coin_value);
        assertEquals("3000", coins.getText().toString());
        assertEquals("Redeem coins", alertTitle(a, R.id.im_redeem_3days));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new balance arrives asynchronously, so this polls up to 250 times with 20 ms sleeps,
        // about five seconds, and stops as soon as 3000 minus the 2500-coin cost shows as 500.
        for (int i = 0; i < 250 && !coins.getText().toString().equals("500"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("500", coins.getText().toString());
        Map<?, ?> redeems = (Map<?, ?>) TestSupport.read("Users/" + user.getUid() + "/Redeem");
        // A single confirm leaves exactly one redemption, so the first value is the one just
        // written.
        Map<?, ?> redeem = (Map<?, ?>) redeems.values().iterator().next();
        assertEquals(2500L, redeem.get("coins"));
        // 3 * DAY is 259,200,000 ms between the redeem time and its expiry.
        assertEquals(3 * DAY, (Long) redeem.get("expireTime") - (Long) redeem.get("time"));
        assertEquals(redeem.get("expireTime"), UserSettings.get(context).getLatestRedeemExpireTime());

        // Built after the redemption so it reads the stored expiry and shows the ad-free label.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView expire = (TextView) dashboard.findViewById(R.id.tv_redeem_expire_time);
        assertEquals(View.VISIBLE, expire.getVisibility());
        assertTrue(expire.getText().toString(), expire.getText().toString().startsWith("Ad free (3 days) until "));
    }

    @Test
    public void alertsForTooFewCoinsAdFreeAndSignedOut() {
        // 4999 is too few for the 15-day option but above the 2500 the 3-day option takes, so the
        // later 3-day alerts come from other checks.
        UserCoinsActivity a = open(4999L);
        assertEquals("Not enough coins", alertTitle(a, R.id.im_redeem_15days));
        // An expiry one day ahead marks the user as ad free.
        UserSettings.get(context).setLatestRedeemExpireTime(System.currentTimeMillis() + DAY);
        assertEquals("Already ad free", alertTitle(a, R.id.im_redeem_3days));
        // The expiry is still set after sign-out, so the expected title shows the sign-in check
        // wins over the ad-free check.
        FirebaseAuth.getInstance().signOut();
        assertEquals("Not signed in", alertTitle(a, R.id.im_redeem_3days));
    }
}
