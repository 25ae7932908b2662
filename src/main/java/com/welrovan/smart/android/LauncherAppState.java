/*
 * Holds one lazily created instance. Its icon cache and model are built on first use from the
 * application context stored by setApplicationContext, so that call must come first or they get a
 * null context. The model is made with the same icon cache that getIconCache returns. None of the
 * getters are synchronized.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Process-wide launcher state: the application context, the icon cache and the model.
 */
public class LauncherAppState {
    private static Context sContext;
    private static LauncherAppState INSTANCE;

    private IconCache mIconCache;
    private LauncherModel mModel;

    public static void setApplicationContext(Context context) {
        // Stores the application context rather than the given one, so an activity passed in is
        // not held.
        sContext = context.getApplicationContext();
    }

    public static LauncherAppState getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LauncherAppState();
        }
        return INSTANCE;
    }

    public Context getContext() {
        return sContext;
    }

    public IconCache getIconCache() {
        if (mIconCache == null) {
            mIconCache = new IconCache(sContext);
        }
        return mIconCache;
    }

    public LauncherModel getModel() {
        if (mModel == null) {
            mModel = new LauncherModel(sContext, getIconCache());
        }
        return mModel;
    }

    /**
     * Replaces the widget-preview database in the cache dir with an empty one.
     */
    public void recreateWidgetPreviewDb() {
        File db = new File(sContext.getCacheDir(), "widgetpreviews.db");
        // Deleting first and then opening and closing leaves an empty database file at the same
        // path.
        SQLiteDatabase.deleteDatabase(db);
        SQLiteDatabase.openOrCreateDatabase(db, null).close();
    }

    public boolean isScreenLarge() {
        int size = sContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both LARGE and XLARGE count, since the size values are ordered.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
