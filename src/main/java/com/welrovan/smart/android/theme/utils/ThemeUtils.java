/*
 * A lazily created singleton that loads the bundled catalog into an AppModel on first use and
 * serves lookups from it: by package, the next theme after a given one, all themes, or all package
 * names. The catalog stays cached until update replaces it. The queued package is a separate
 * string in the private "_theme" preferences under "package_queue". Each addToQueueData overwrites
 * it, and getQueuePackage returns "" when none is stored.
 */
package com.welrovan.smart.android.theme.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovan.smart.android.LauncherAppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the theme catalog and keeps the package queued for the next apply. Readers are called
 * back on the calling thread.
 */
public class ThemeUtils {
    private static ThemeUtils sInstance;
    private AppModel mModel;

    public interface ThemeReader {
        void onTheme(ThemePojo pojo);
    }

    public interface ThemesReader {
        void onThemes(AppModel appModel, List<ThemePojo> themes);
    }

    public static synchronized ThemeUtils get() {
        if (sInstance == null)
            sInstance = new ThemeUtils();
        return sInstance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("_theme", Context.MODE_PRIVATE);
    }

    public String getQueuePackage(Context context) {
        return prefs(context).getString("package_queue", "");
    }

    public void addToQueueData(Context context, String pkg) {
        prefs(context).edit().putString("package_queue", pkg).apply();
    }

    /**
     * Synchronized, so concurrent first calls build only one AppModel. The context of the first
     * call is the one used to read the assets.
     */
    private synchronized AppModel model(Context context) {
        if (mModel == null)
            mModel = new AppModel(context);
        return mModel;
    }

    /**
     * Reads the catalog again.
     */
    public synchronized void update(Context context) {
        mModel = new AppModel(context);
    }

    public List<String> getAllPackages() {
        List<String> packages = new ArrayList<>();
        // Uses the launcher's stored context rather than a caller's; if that context is null, the
        // list comes back empty.
        Context context = LauncherAppState.getInstance().getContext();
        if (context != null)
            for (ThemePojo theme : model(context).themes)
                packages.add(theme.getPackageName());
        return packages;
    }

    public void getThemeByPackage(Context context, String pkg, ThemeReader reader) {
        // The first match wins. With no match the reader receives null, so every reader must
        // handle null.
        for (ThemePojo theme : model(context).themes) {
            if (theme.getPackageName().equals(pkg)) {
                reader.onTheme(theme);
                return;
            }
        }
        reader.onTheme(null);
    }

    /**
     * The catalog theme after lastPack (the first one when lastPack is not in the catalog), or
     * null after the last.
     */
    public void getNewTheme(Context context, String lastPack, ThemeReader reader) {
        // When a package appears twice, the last match decides. For example, with packages [a, b,
        // c], lastPack b gives index 2 (theme c), while lastPack c gives 3, which is past the end,
        // so the result is null.
        List<ThemePojo> themes = model(context).themes;
        int next = 0;
        for (int i = 0; i < themes.size(); i++)
            if (themes.get(i).getPackageName().equals(lastPack))
                next = i + 1;
        reader.onTheme(next < themes.size() ? themes.get(next) : null);
    }

    public void getTopTheme(Context context, ThemesReader reader) {
        AppModel model = model(context);
        // Passes a copy, so a reader may change its list without touching the cached catalog.
        reader.onThemes(model, new ArrayList<>(model.themes));
    }
}
