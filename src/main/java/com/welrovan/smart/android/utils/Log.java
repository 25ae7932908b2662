package com.welrovan.smart.android.utils;

/**
 * Verbose and info logcat lines of the form "method: message" under the given tag.
 */
public class Log {
    public static void v(String tag, String method, String message) {
        android.util.Log.v(tag, method + ": " + message);
    }

    public static void i(String tag, String method, String message) {
        android.util.Log.i(tag, method + ": " + message);
    }
}
