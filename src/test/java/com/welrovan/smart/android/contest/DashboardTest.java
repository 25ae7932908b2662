package com.welrovan.smart.android.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.welrovan.smart.android.contest.utils.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        System.setProperty("backend.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.url");
        server.stop();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    interface Cond { boolean ok(); }

    static void waitFor(Cond c) throws InterruptedException {
        for (int i = 0; i < 300 && !c.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dbg(Object a) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String n : new String[]{"dateKey", "currentDay", "loadingCount"}) {
            java.lang.reflect.Field f = UserDashboardActivity.class.getDeclaredField(n);
            f.setAccessible(true);
            b.append(n).append('=').append(f.get(a)).append(' ');
        }
        b.append("now=").append(System.currentTimeMillis()).append(" net=").append(com.welrovan.smart.android.contest.utils.ContestUtils.isNetworkAvailable(((Activity) a).getApplicationContext()));
        return b.toString();
    }

    @Test
    public void signInCheckInBonusAndTask() throws Exception {
        final DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        login.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("idToken", "uid-ann")
                .putExtra("displayName", "Ann").putExtra("email", "ann@mail.test")
                .putExtra("photoUrl", server.url() + "/ann.jpg"));
        waitFor(new Cond() { public boolean ok() { return a.findViewById(R.id.tv_checkin_daily).isEnabled()
                && a.findViewById(R.id.loading_view).getVisibility() == android.view.View.GONE; } });
        assertEquals("Ann", text(a, R.id.tv_user_name));
        assertEquals("20", text(a, R.id.tv_user_coin_value));

        System.err.println("DBG before loading=" + a.loading + " " + dbg(a));
        a.findViewById(R.id.tv_checkin_daily).performClick();
        System.err.println("DBG after click loading=" + a.loading + " " + dbg(a));
        waitFor(new Cond() { public boolean ok() { return text(a, R.id.tv_user_coin_value).equals("30"); } });
        assertEquals("30", text(a, R.id.tv_user_coin_value));
        assertFalse(a.findViewById(R.id.tv_checkin_daily).isEnabled());
        assertFalse(a.findViewById(R.id.tv_day_1_circle).isEnabled());
    }
}
