/*
 * Schedules and handles two repeating wake-up alarms, both delivered back to this receiver. The
 * game alarm uses request code 3 and an extra flag. The theme alarm uses request code 2 and no
 * flag. When an alarm fires with network available, and for the game alarm a user id, it starts
 * ThemeNotificationService. Otherwise it reschedules itself after a fixed retry delay. Normal
 * scheduling uses a random delay whose landing time falls between 09:00 and 21:59 local time.
 */
package com.welrovan.smart.android.gcm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.contest.utils.UserSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

@SuppressLint("NewApi")
public class ThemeNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Two alarms share this receiver: game alarms carry "_action_snake", theme alarms do not.
        // PendingIntent matching ignores extras, so they use request codes 3 and 2 to stay apart.
        if (intent!=null && intent.hasExtra("_action_snake")) {
            String userId = UserSettings.get(context).getUserId();

            Log.e("onReceive","userId:"+userId);
            // The game service starts only with both network and a non-empty user id; a missing
            // user id reschedules like a network failure.
            if (Utilities.isNetworkAvailable(context) && userId!=null && !userId.isEmpty()) {

                context.startService(new Intent(context, ThemeNotificationService.class).putExtra("_action_snake", true));
            }else{
                ThemeNotificationReceiver.initNotificationForScore(context,true);
            }

            // An onReset extra schedules a fresh random alarm; since the same request code is
            // cancelled first, it replaces the retry alarm set just above.
            if (intent!=null && intent.getExtras()!=null && intent.hasExtra("onReset")) {
                ThemeNotificationReceiver.initNotificationForScore(context,false);
            }

            return;
        }
        if (intent!=null && intent.getExtras()!=null && intent.hasExtra("onReset")) {
            ThemeNotificationReceiver.initNotification(context,false);
            return;
        }

        // Theme alarms need only network; without it they retry after a fixed five hours.
        if (Utilities.isNetworkAvailable(context)) {
            context.startService(new Intent(context, ThemeNotificationService.class));
        }else{
            initNotification(context,true);
        }
    }

    /**
     * The "register_value" flag is cleared only when the game alarm was actually scheduled, so a
     * high score under 20 or a failure leaves it set for the next call.
     */
    public static void register(Context context) {

        boolean register =  PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("register_value", false);
        if (register){
            boolean scheduled = initNotificationForScore(context,false);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("register_value", !scheduled).apply();
        }
    }

    /**
     * Returns true only when an alarm was set; a high score below 20 or any exception returns
     * false and schedules nothing.
     */
    public static synchronized boolean initNotificationForScore(Context context,boolean retry) {
        try
        {
            long snakeHighScore = UserSettings.get(context).getSnakeHighScore();
            if (snakeHighScore<20){
                return false;
            }

            Date dat = new Date();
            int randomHour = getRandomHourGame();

            Calendar cal_first = Calendar.getInstance();
            cal_first.setTime(dat);
            // A retry waits 4 hours when network is up (the user id was missing) and 1 hour when
            // it is down; a normal run waits a random 2 to 16 hours.
            if (retry) {
                cal_first.add(Calendar.HOUR, Utilities.isNetworkAvailable(context)?4:1);
            }else{
                cal_first.add(Calendar.HOUR, randomHour);
            }
            Log.e("initNotificationForScore",new Date(cal_first.getTimeInMillis()).toString());
            long finalStartTime = cal_first.getTimeInMillis();

            Intent alarmIntent = new Intent(context, ThemeNotificationReceiver.class);
            alarmIntent.putExtra("_action_snake",true);
            PendingIntent pe = PendingIntent.getBroadcast(context, 3, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The explicit cancel plus FLAG_CANCEL_CURRENT keeps at most one pending alarm on
            // request code 3.
            alarms.cancel(pe);
            if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarms.set(AlarmManager.RTC_WAKEUP, finalStartTime, pe);
            }else {
                setExactAlarm(alarms, finalStartTime, pe);
            }

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /** Exact alarms need a permission the user may withhold; an inexact one still fires. */
    private static void setExactAlarm(AlarmManager alarms, long time, PendingIntent pe) {
        try {
            alarms.setExact(AlarmManager.RTC_WAKEUP, time, pe);
        } catch (SecurityException e) {
            alarms.set(AlarmManager.RTC_WAKEUP, time, pe);
        }
    }

    /**
     * Sets the theme alarm, 5 hours ahead on retry or a random 12 to 23 hours ahead otherwise; any
     * exception is swallowed and leaves no new alarm.
     */
    public static synchronized void initNotification(Context context,boolean retry) {
        try
        {
            Date dat = new Date();
            int randomHour = getRandomHour();

            Calendar cal_first = Calendar.getInstance();
            cal_first.setTime(dat);
            if (retry) {
                cal_first.add(Calendar.HOUR, 5);
            }else{
                cal_first.add(Calendar.HOUR, randomHour);
            }
            long finalStartTime = cal_first.getTimeInMillis();
            Log.e("Time "+finalStartTime,(finalStartTime-System.currentTimeMillis())+" millis");
            Intent alarmIntent = new Intent(context, ThemeNotificationReceiver.class);

            // Request code 2 with no extras keeps this alarm apart from the game alarm's code 3.
            PendingIntent pe = PendingIntent.getBroadcast(context, 2, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(pe);
            // Before KitKat, set() already fires at the exact time, so setExact is needed only
            // from KitKat on.
            if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarms.set(AlarmManager.RTC_WAKEUP, finalStartTime, pe);
            }else {
                setExactAlarm(alarms, finalStartTime, pe);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws 12 to 23 hours ahead and redraws recursively until the landing hour of day is 9 to 21,
     * e.g. at 20:00 a draw of 14 lands at 10:00 and is kept.
     */
    private static int getRandomHour(){
        int randomHour = 12+new Random().nextInt(12);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR,randomHour);
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        if (hr>=22 || hr<=8){
            return getRandomHour();
        }
        return randomHour;
    }
    private static int getRandomHourGame(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // The game delay ranges from 2 to 16 hours under the same 9-to-21 landing-hour rule, e.g.
        // at 21:00 a draw of 3 lands at 00:00 and is redrawn.
        int randomHour = 2+new Random().nextInt(15);
        calendar.add(Calendar.HOUR,randomHour);
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        if (hr>=22 || hr<=8){
            return getRandomHourGame();
        }
        return randomHour;
    }
}
