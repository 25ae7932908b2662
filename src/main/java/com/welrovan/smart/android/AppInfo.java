package com.welrovan.smart.android;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * An app of the launcher grid: its launcher activity, label and icon.
 */
public class AppInfo extends ItemInfo {
    public ComponentName componentName;
    public CharSequence title;
    public Drawable icon;

    public AppInfo(ComponentName componentName, CharSequence title, Drawable icon) {
        this.itemType = ITEM_TYPE_APPLICATION;
        this.componentName = componentName;
        this.title = title;
        this.icon = icon;
    }
}
