/*
 * Application subclass whose onCreate runs LauncherInit.init after the base Application setup.
 */
package com.pridanor.launcher;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize Launcher system
        LauncherInit.init(this);
    }
}
