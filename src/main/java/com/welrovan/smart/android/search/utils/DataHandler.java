/*
 * Keeps one shared DataHandler holding an AppProvider built from the application context.
 * disconnectAll releases the provider and clears the shared instance, so get then builds a new
 * handler with a freshly loaded AppProvider.
 */
package com.welrovan.smart.android.search.utils;

import android.content.Context;

import com.welrovan.smart.android.search.provider.AppProvider;

/**
 * Holds the search providers. After {@link #disconnectAll()} the next {@link #get(Context)} builds
 * fresh ones.
 */
public class DataHandler {
    private static DataHandler _instance;

    private AppProvider mAppProvider;

    private DataHandler(Context context) {
        mAppProvider = new AppProvider(context);
    }

    public static DataHandler get(Context context) {
        if (_instance == null)
            _instance = new DataHandler(context.getApplicationContext());
        return _instance;
    }

    public AppProvider getAppProvider() {
        return mAppProvider;
    }

    public void disconnectAll() {
        mAppProvider = null;
        // Clears the static reference only if it still points to this handler, so an old handler
        // cannot drop a newer one.
        if (_instance == this) _instance = null;
    }
}
