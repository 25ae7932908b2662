package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.config.MyAppFilter;
import com.welrovan.smart.android.settings.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The apps of the launcher grid: launcher activities passing {@link MyAppFilter}, hidden apps out.
 */
public class LauncherModel {
    private final Context mContext;
    private final IconCache mIconCache;
    private final ArrayList<AppInfo> mApps = new ArrayList<>();
    private WeakReference<Launcher> mLauncher = new WeakReference<>(null);

    public LauncherModel(Context context, IconCache iconCache) {
        mContext = context;
        mIconCache = iconCache;
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = new WeakReference<>(launcher);
    }

    public List<AppInfo> getApps() {
        return mApps;
    }

    /**
     * Loads the apps again and binds them to the launcher grid, if a launcher is up.
     */
    public void forceReload() {
        mApps.clear();
        mApps.addAll(loadApps(mContext, new MyAppFilter(), mIconCache));
        Launcher launcher = mLauncher.get();
        if (launcher != null) launcher.bindApps(mApps);
    }

    /**
     * Launcher activities of the installed apps that the filter shows and that are not in the
     * hidden list, sorted by label.
     */
    public static List<AppInfo> loadApps(Context context, AppFilter filter, IconCache iconCache) {
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> hidden = AppSettings.get().getHiddenAppsList();
        ArrayList<AppInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (!filter.shouldShowApp(cn) || hidden.contains(cn.flattenToString())) continue;
            apps.add(new AppInfo(cn, info.loadLabel(pm), iconCache.getIcon(cn, info)));
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return a.title.toString().compareToIgnoreCase(b.title.toString());
            }
        });
        return apps;
    }
}
