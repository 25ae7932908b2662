/*
 * Starts the app's process-wide parts in a fixed order. The settings singletons and the launcher's
 * application context come first, so the LockSetting.get() read at the end finds its instance.
 * Notification channels come next, then the crash directory, which goes to Crash.onStart before
 * writeCrashes puts in the handler that writes crash files into that same directory. The theme
 * notification setup follows, and last the lock screen service when its setting is on. Each call
 * to init puts one more crash handler on top of the one before.
 */
package com.pridanor.launcher;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.backup.Crash;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.gcm.ThemeNotificationReceiver;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * App start: settings singletons, notification channels, crash report check and the first
 * theme-check alarm; the lock screen's service again when the lock screen is on.
 */
public class LauncherInit {

    public static void init(Application app) {
        UserSettings.initInstance(app);
        AppSettings.initInstance(app);
        LockSetting.init(app);
        LauncherAppState.setApplicationContext(app);

        createChannels(app);

        File crashDir = getCrashDir(app);
        // Crash.onStart gets the directory before this launch's handler exists.
        Crash.onStart(app, crashDir);
        writeCrashes(app, crashDir);

        ThemeNotificationReceiver.initNotification(app, false);

        // Does nothing when the lock screen setting is off; this method only ever starts the
        // service.
        if (LockSetting.get().isLockScreenEnable()) ScreenRecieverService.startService(app);
    }

    private static File getCrashDir(Context context) {
        return new File(context.getFilesDir(), "crash");
    }

    private static void createChannels(Context context) {
        // Notification channels exist only from Android O (API 26). On older versions the method
        // returns before it touches NotificationChannel. Creating an ID that already exists does
        // not duplicate the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Makes four channels: the first and last at default importance, the theme and game
        // channels at high importance so their notifications can pop up.
        manager.createNotificationChannel(new NotificationChannel("_notitication",
                context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("theme_notitication",
                context.getString(R.string.channel_themes), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("game_notitication",
                context.getString(R.string.channel_game), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("_set_permission_channel",
                context.getString(R.string.channel_permission), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * A crash file holds the version line Crash looks for, then the stack trace; the previous
     * handler still ends the process.
     */
    private static void writeCrashes(Context context, final File dir) {
        // If the package lookup throws, the crash file's version line is written with no version
        // after the label.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        final String versionLine = "Version: " + version + "\n";
        // Taken once, when the handler is put in. A handler that other code sets later would wrap
        // this one instead.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    // The directory is made only when a crash happens. mkdirs returning false
                    // because the directory already exists is ignored.
                    dir.mkdirs();
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    // One file per crash, named by the current time in milliseconds, so crashes
                    // from different runs get separate files.
                    FileWriter writer = new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt"));
                    writer.write(versionLine + trace);
                    writer.close();
                } catch (Exception ignored) {
                }
                // Also reached when writing the file failed, because the catch above swallows the
                // error. previous is null when no default handler was set before.
                if (previous != null)
                    previous.uncaughtException(thread, e);
            }
        });
    }
}
