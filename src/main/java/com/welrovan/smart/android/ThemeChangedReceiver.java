/*
 * Handles two custom broadcast actions and ignores all others. THEME_CHANGED clears the launcher's
 * icon cache and widget-preview data, then reloads the model when the app state has a context. It
 * also always sets the flag asking the Launcher to restart. THEME_CHANGE requires a non-empty
 * "package" extra, may record a one-time contest task for setting a theme, and forwards all extras
 * to ApplyThemeActivity in a new task.
 */
package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.welrovan.smart.android.contest.interfaces.IOnTaskDone;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.UserSettings;

import java.io.File;

public class ThemeChangedReceiver extends BroadcastReceiver {

    public static final String THEME_CHANGED = "com.welrovan.smart.android.intent.action.THEME_CHANGED";
    public static final String THEME_CHANGE = "com.welrovan.smart.android.intent.action.THEME_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        LauncherAppState app = LauncherAppState.getInstance();
        String action = intent.getAction();
        Log.e("THEME action", "" + action);
        if (action != null && action.equals(THEME_CHANGED)) {
            if (app.getContext() != null) {
                // Order matters: cached icons are flushed, the preview database files are deleted
                // from disk before the database is recreated, and only then is the model reloaded
                // so that it picks up the new theme's resources.
                app.getIconCache().flush();
                clearWidgetPreviewCache(context);
                app.recreateWidgetPreviewDb();
                app.getModel().forceReload();
            }
            // This is set even when there is no context, so the restart request survives when no
            // refresh could run here.
            com.welrovan.smart.android.Launcher.mShouldRestart = true;
        } else if (action != null && action.equals(THEME_CHANGE)) {
            final String pkgName = intent.getExtras().getString("package");
            // A missing or empty package ends handling here, so no contest task is recorded and no
            // activity is started.
            if (pkgName == null || pkgName.length() == 0) {
                return;
            }
            app.getContext();
            // The reward is recorded at most once: the eligibility flag is cleared only in the
            // task-done callback, so an attempt that does not finish leaves it eligible. One fixed
            // package name never counts.
            if (UserSettings.get(context).canEarnFromSetTheme()
                    && !pkgName.equals("com.pridanor.launcher.wallpaper.theme")) {
                ContestUtils.addCompleteTask(context,
                        "set_a_theme",
                        ApiRef._CONTEST_COIN_MAP.get("set_a_theme"),
                        new IOnTaskDone() {
                            @Override
                            public void onTaskDone() {
                                UserSettings.get(context).setCanEarnFromSetTheme(
                                        false);
                            }
                        });
            }
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity. Copying all extras passes "package" on under the same key that
                // SplashActivity uses.
                context.startActivity(new Intent(context, ApplyThemeActivity.class).putExtras(intent.getExtras()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Toast.makeText(context, "Some error after updating app\n Please uninstall & install Launcher again from Play Store", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes every regular file in the cache directory whose name starts with
     * "widgetpreviews.db", which also catches companion files sharing that prefix. Directories are
     * skipped, and a null listing does nothing.
     */
    private void clearWidgetPreviewCache(Context context) {
        File dir = context.getCacheDir();
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (!file.isDirectory()
                        && file.getName().startsWith("widgetpreviews.db"))
                    file.delete();
            }
        }
    }
}
