/*
 * Subclasses decide, for each launcher activity, whether the app grid lists it.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;

public abstract class AppFilter {
    public abstract boolean shouldShowApp(ComponentName app);
}
