package com.welrovan.smart.android;

/**
 * App-wide switches read by the crash reporter.
 */
public class LauncherApplication {
    public static boolean LAUNCHER_SEND_STATS = true;
    public static boolean LAUNCHER_SEND_CRASH = true;
}
