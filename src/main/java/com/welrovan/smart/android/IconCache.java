package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;

import java.util.HashMap;

/**
 * App icons by component, loaded once until {@link #flush()}: the icon pack's drawable for the app
 * where the stored icon pack holds one, else the package manager's icon.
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
            ThemeHelper.init(mContext);
            icon = ThemeHelper.getAppIcon(AppSettings.get().getIconPack(), component.getPackageName());
            if (icon == null) icon = info.loadIcon(mContext.getPackageManager());
            mCache.put(component, icon);
        }
        return icon;
    }

    public synchronized void flush() {
        mCache.clear();
    }
}
