/*
 * Checks under Robolectric what starting the application sets up. The application must be
 * MyApplication, the three settings singletons must exist, and LauncherAppState must hold the
 * application as its context. The test then requires four notification channels by id and exactly
 * one scheduled alarm, whose PendingIntent targets ThemeNotificationReceiver without the
 * "_action_snake" extra.
 */
package com.pridanor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.gcm.ThemeNotificationReceiver;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpSettingsChannelsAndThemeAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);

        assertNotNull(UserSettings.get());
        assertNotNull(AppSettings.get());
        assertNotNull(LockSetting.get());
        assertSame(app, LauncherAppState.getInstance().getContext());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The ids must match exactly as written. Each id doubles as the assertion message, so a
        // failure names the missing channel.
        for (String id : new String[]{"_notitication", "theme_notitication", "game_notitication", "_set_permission_channel"})
            assertNotNull(id, manager.getNotificationChannel(id));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exactly one alarm is allowed; any second alarm scheduled at start fails here.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ThemeNotificationReceiver.class.getName(), fired.getComponent().getClassName());
        assertFalse(fired.hasExtra("_action_snake"));
        // the first check comes 12 to 23 hours on, in the daytime
        long hours = Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 3600000.0);
        assertTrue(hours + " h", hours >= 12 && hours <= 23);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        int hour = at.get(Calendar.HOUR_OF_DAY);
        assertTrue(hour + " o'clock", hour >= 9 && hour <= 21);
    }
}
