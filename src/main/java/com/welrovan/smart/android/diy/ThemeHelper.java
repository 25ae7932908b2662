package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.welrovan.smart.android.R;

import java.io.IOException;

/**
 * Keeps the resources of the theme package last read; setWallpaper takes the theme's
 * "wallpaper" drawable from them, or the app's own wallpaper when the theme has none, and
 * getAppIcon an app's icon.
 */
public class ThemeHelper {
    private static Context sContext;
    private static String sPackage;
    private static Resources sResources;

    public static synchronized void init(Context context) {
        if (sContext == null)
            sContext = context.getApplicationContext();
    }

    /**
     * Drops the theme resources read so far (a theme may have been installed or updated).
     */
    public static synchronized void resetNinit(Context context) {
        sContext = null;
        sPackage = null;
        sResources = null;
        init(context);
    }

    private static synchronized Resources getThemeResources(String pkg) {
        if (!pkg.equals(sPackage)) {
            sPackage = pkg;
            try {
                sResources = sContext.getPackageManager().getResourcesForApplication(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                sResources = null;
            }
        }
        return sResources;
    }

    /**
     * The theme's drawable for an app, named after the app's package with dots as underscores,
     * or null when the theme package has none.
     */
    public static Drawable getAppIcon(String pkg, String appPackage) {
        Resources res = getThemeResources(pkg);
        int id = res == null ? 0 : res.getIdentifier(appPackage.replace('.', '_'), "drawable", pkg);
        return id == 0 ? null : res.getDrawable(id, null);
    }

    public static void setWallpaper(Activity activity, String pkg) throws IOException {
        Bitmap wallpaper = null;
        Resources res = getThemeResources(pkg);
        if (res != null) {
            int id = res.getIdentifier("wallpaper", "drawable", pkg);
            if (id != 0)
                wallpaper = BitmapFactory.decodeResource(res, id);
        }
        if (wallpaper == null)
            wallpaper = BitmapFactory.decodeResource(activity.getResources(), R.drawable.theme_wallpaper);
        WallpaperManager.getInstance(activity).setBitmap(wallpaper);
    }
}
