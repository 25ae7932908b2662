/*
 * Robolectric tests of three notification paths: the theme alarm, the snake-game rank alarm and
 * pushed messages. The fireAlarm helper takes the next scheduled alarm, hands its saved intent
 * straight to ThemeNotificationReceiver and, when the receiver starts ThemeNotificationService,
 * runs that service's work on the test thread. The tests then read the following alarm back from
 * the alarm shadow. Notifications are looked up by id: 109 for themes, 110 for the game rank and 1
 * for pushes. The push helpers deliver a messaging intent under a start id and wait until the
 * service stops itself with that id, while a local HTTP server answers photo and image downloads.
 */
package com.welrovan.smart.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.model.Player;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.ThemeDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Shadow of the alarm manager, used to read and fire scheduled alarms without waiting for
     * their times.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, for work that posts from another
     * thread; returns null if the id never shows.
     */
    private Notification awaitNotification(int id) throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(notifications).getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(notifications).getNotification(id);
    }

    /** Fires the latest alarm and runs the service it starts, if any. */
    private Intent fireAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Calls the receiver directly with the intent the alarm would deliver, instead of
        // advancing the clock.
        new ThemeNotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null)
            Robolectric.buildService(ThemeNotificationService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        // A null return means the receiver started no service, as in the offline case below.
        return started;
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void themeAlarmNotifiesANewThemeEachTimeAndRetriesOffline() {
        // Each firing is expected to notify a different theme: Ocean first, then Forest.
        fireAlarm();
        Notification n = shadowOf(notifications).getNotification(109);
        assertEquals("Ocean", title(n));
        assertEquals(ThemeDetailActivity.class.getName(), opens(n).getComponent().getClassName());
        assertTrue(opens(n).getStringExtra("THEME").contains("com.welrovan.theme.ocean"));

        fireAlarm();
        n = shadowOf(notifications).getNotification(109);
        assertEquals("Forest", title(n));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("Forest"));

        // With every network removed, the receiver starts no service and only reschedules itself.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        assertNull(fireAlarm());
        // Rounds the time to the next alarm to whole hours; for example, 17,999,000 ms is 4.9997
        // hours and rounds to 5.
        long hours = Math.round((alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 3600000.0);
        assertEquals(5, hours);
    }

    /** A server on this machine that answers every path with the launcher icon. */
    private static HttpServer photoServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is relative to the working directory the tests run in.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher_home.png"));
        photos.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length header matches the body, so the client reads exactly the icon bytes.
                exchange.sendResponseHeaders(200, png.length);
                OutputStream body = exchange.getResponseBody();
                body.write(png);
                body.close();
            }
        });
        photos.start();
        return photos;
    }

    @Test
    public void snakeAlarmTellsWhoBeatTheUser() throws Exception {
        HttpServer photos = photoServer();
        String photo = "http://127.0.0.1:" + photos.getAddress().getPort() + "/p.png";
        // The two leaderboard players score 100 and 90, while the user's stored high score is 50
        // and stored rank 1.
        addPlayer("ann", "Ann", 100, photo);
        addPlayer("bob", "Bob", 90, photo);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("highScore", 50).commit();
        TestSupport.signIn(app, "Me", "me@mail.test");
        UserSettings.get().setGameUserRank(1);
        // Set to true so the check below shows that register wrote false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("register_value", true).commit();

        // after sign-in the dashboard registers the game alarm
        ThemeNotificationReceiver.register(app);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("register_value", true));
        ShadowAlarmManager.ScheduledAlarm registered = alarms.peekNextScheduledAlarm();
        // The _action_snake extra marks the alarm as the game-rank check rather than the theme
        // alarm.
        assertTrue(shadowOf(registered.operation).getSavedIntent().hasExtra("_action_snake"));

        fireAlarm();
        // The rank notification waits on a photo download, so this polls for it.
        Notification n = awaitNotification(110);
        // Waits up to two seconds for the fired alarm to be replaced by the one scheduled after
        // it.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == registered; i++)
            Thread.sleep(20);
        // Stopped only after the notification and the next alarm are in.
        photos.stop(0);
        assertNotNull(n);
        assertEquals("Ann beat you", title(n));
        // The old rank is 1, and the player now holding it is Ann.
        assertEquals("You have been sliped from 1 Position by Ann", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        assertEquals(Launcher.class.getName(), opens(n).getComponent().getClassName());
        assertTrue(opens(n).getBooleanExtra("_play_snake_game", false));
        // With scores of 100 and 90 above the user's 50, the stored rank becomes 3.
        assertEquals(3, UserSettings.get().getGameUserRank());

        // same rank next time: no notification, only the next alarm 4 hours on
        notifications.cancelAll();
        fireAlarm();
        assertNull(shadowOf(notifications).getNotification(110));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(next.operation).getSavedIntent().hasExtra("_action_snake"));
        assertEquals(4, Math.round((next.triggerAtTime - System.currentTimeMillis()) / 3600000.0));

        // an empty leaderboard fails the load: the check is armed again all the same
        FirebaseDatabase.getInstance().getReference("leaderboard").setValue(null);
        fireAlarm();
        // assertNotSame compares object identity, so this passes only if a new alarm replaced the
        // earlier one.
        assertNotSame(next, alarms.peekNextScheduledAlarm());
        next = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(next.operation).getSavedIntent().hasExtra("_action_snake"));

        // the player now at the user's old rank has no photo: no notification, the check is armed again
        addPlayer("ann", "Ann", 100, photo);
        addPlayer("bob", "Bob", 90, photo);
        // Cy's 80 also beats the user's 50, so the user drops from rank 3 to 4 and Cy is the
        // player now at rank 3.
        addPlayer("cy", "Cy", 80, null);
        fireAlarm();
        // The alarm is rescheduled after the leaderboard loads on another thread, so this waits
        // for it to change.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == next; i++)
            Thread.sleep(20);
        assertNotSame(next, alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(110));
    }

    private static void addPlayer(String id, String name, long score, String photo) {
        Player player = new Player();
        player.setUserId(id);
        player.setUserName(name);
        player.setSnakeHighScore(score);
        player.setUserPhoto(photo);
        // Each player is stored under its id, so calling again with the same id replaces that
        // entry.
        FirebaseDatabase.getInstance().getReference("leaderboard").child(id).setValue(player);
    }

    private Notification push(Bundle extras, int id) throws InterruptedException {
        // Builds a fresh service for each call and uses start id 1.
        return push(Robolectric.buildService(MyFirebaseMessagingService.class).create(), extras, id, 1);
    }

    /** Delivers one message as start {@code startId} of the service and waits until it is handled. */
    private Notification push(ServiceController<MyFirebaseMessagingService> service, Bundle extras, int id, int startId)
            throws InterruptedException {
        // The action matches the messaging event intent, and the bundle carries the message fields
        // as extras.
        service.withIntent(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras)).startCommand(0, startId);
        // The service stops itself with the start id once it has handled the message; this waits
        // about five seconds for that.
        for (int i = 0; i < 500 && shadowOf(service.get()).getStopSelfId() != startId; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(startId, shadowOf(service.get()).getStopSelfId());
        // Returns null when the message produced no notification.
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void pushShowsTheMessageOrACatalogTheme() throws Exception {
        Bundle message = new Bundle();
        // Title and body keys make a plain message notification that opens the launcher.
        message.putString(RemoteMessage.KEY_TITLE, "Hello");
        message.putString(RemoteMessage.KEY_BODY, "New icons today");
        Notification n = push(message, 1);
        assertEquals("Hello", title(n));
        assertEquals("New icons today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Launcher.class.getName(), opens(n).getComponent().getClassName());

        notifications.cancelAll();
        Bundle theme = new Bundle();
        // A known theme package turns the push into a notification for that theme in the themes
        // screen.
        theme.putString("theme_package", "com.welrovan.theme.forest");
        n = push(theme, 1);
        assertEquals("Welrovan Launcher", title(n));
        assertEquals(ThemesActivity.class.getName(), opens(n).getComponent().getClassName());
        assertTrue(opens(n).getStringExtra("THEME").contains("com.welrovan.theme.forest"));

        notifications.cancelAll();
        // A package outside the catalog posts nothing.
        theme.putString("theme_package", "com.example.unknown");
        assertNull(push(theme, 1));
    }

    @Test
    public void pushImageBelongsToItsOwnMessage() throws Exception {
        HttpServer photos = photoServer();
        // One service instance receives both messages, so the second message checks that the first
        // one's image does not carry over.
        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        Bundle withImage = new Bundle();
        withImage.putString("imgurl", "http://127.0.0.1:" + photos.getAddress().getPort() + "/banner.png");
        assertNotNull(push(service, withImage, 1, 1).extras.get(Notification.EXTRA_PICTURE));

        notifications.cancelAll();
        // The second message, under start id 2, has no image URL and must carry no picture.
        Notification plain = push(service, new Bundle(), 1, 2);
        photos.stop(0);
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE));
    }
}
