package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * App icons by component, loaded from the package manager once until {@link #flush()}.
 */
public class IconCache {
    private final Context mContext;
    private final HashMap<ComponentName, Drawable> mCache = new HashMap<>();

    public IconCache(Context context) {
        mContext = context;
    }

    public synchronized Drawable getIcon(ComponentName component, ResolveInfo info) {
        Drawable icon = mCache.get(component);
        if (icon == null) {
            icon = info.loadIcon(mContext.getPackageManager());
            mCache.put(component, icon);
        }
        return icon;
    }

    public synchronized void flush() {
        mCache.clear();
    }
}
