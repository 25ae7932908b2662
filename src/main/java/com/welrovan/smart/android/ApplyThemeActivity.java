/*
 * Applies a theme package to the launcher behind a progress screen and then restarts the home
 * screen. onCreate picks the package (intent extra, then the queued package, then this app's own
 * package), saves it as the icon pack, raises the Launcher restart and wallpaper flags, and starts
 * the Applying task. The task flushes the icon cache and reloads the model on the UI thread, then
 * resets theme state and sets the wallpaper in the background. It also advances the progress bar
 * on a timer, then broadcasts the change and starts a home activity. Back is swallowed, and
 * leaving the screen sends a local broadcast.
 */
package com.welrovan.smart.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welrovan.smart.android.booster.WaveDrawable;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.utils.Log;
import com.welrovan.smart.android.wizard.DialogUtils;

public class ApplyThemeActivity extends Activity {

    private ProgressBar mProgress;
    private String packageName;
    private ImageView imgIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This is set before the Applying task reads LauncherAppState.getInstance().
        LauncherAppState.setApplicationContext(this);
        setContentView(R.layout.activity_applytheme);

        mProgress = (ProgressBar) findViewById(R.id.progress_applying);
        imgIcon = (ImageView) findViewById(R.id.im_theme_icon);

        if (getIntent().hasExtra("package"))
            packageName = getIntent().getStringExtra("package");

        // An empty extra counts as missing, so the queued theme package is used instead.
        if (packageName == null || packageName.length() == 0) {
            packageName = ThemeUtils.get().getQueuePackage(this);
        }

        // Last fallback: the app's own package, so packageName is never null or empty from here
        // on.
        if (packageName == null || packageName.length() == 0) {
            packageName = getPackageName();
        }

        // Cleared in doInBackground only after setWallpaper returns; if that throws, the flag
        // stays true.
        Launcher.mShouldChangeWallpaper = true;

// animate icon

        WaveDrawable d = new WaveDrawable(ContextCompat.getDrawable(this, R.drawable.animation_logo_67));

        imgIcon.setImageDrawable(d);

        // Drives only the WaveDrawable's indeterminate wave, decelerating from 0 to 1 over 10
        // seconds, and is independent of the progress bar.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(10 * 1000);
        d.setIndeterminateAnimator(animator);
        d.setIndeterminate(true);

//setTheme
        {

            AppSettings.get().setIconPack(packageName);
            // Stays true until launchHomeScreen clears it, so it is still set if the user leaves
            // before the task ends.
            Launcher.mShouldRestart = true;
            DialogUtils.launchTheme(this, packageName);
            Log.v("ApplyThemeActivity", "onThemeApply", packageName + "");

            // execute runs onPreExecute on the UI thread before doInBackground starts on a worker
            // thread.
            new Applying().execute(packageName);

        }

    }

    private class Applying extends AsyncTask<String, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final LauncherAppState app = LauncherAppState.getInstance();

            // Without a context, the cache flush and model reload are skipped, but the background
            // work still runs.
            if (app.getContext() != null) {
                app.getIconCache().flush();

                // reload the workspace
                app.recreateWidgetPreviewDb();
                app.getModel().forceReload();

            }

        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                ThemeUtils.get().addToQueueData(getApplicationContext(), "");
                ThemeHelper.resetNinit(getApplicationContext());
                ThemeHelper.setWallpaper(ApplyThemeActivity.this, packageName);

                // Reached only if the resets and setWallpaper did not throw.
                Launcher.mShouldChangeWallpaper = false;
                //  progressbar dependency

                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Publishes i + 1, so values run from 1 to 100; 100 steps of 20 ms make about
                    // two seconds of progress.
                    publishProgress(i + 1);
                }

            } catch (Exception e) {

            }
            // Any exception from the theme or wallpaper steps ends the work early and is ignored;
            // onPostExecute still runs and relaunches home.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread; each publishProgress call carries a single value.
            mProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            // On the first launch the flag is only cleared and no THEME_CHANGED broadcast is sent;
            // later applies send it, limited to this package.
            if (AppSettings.get().isAppFirstLaunch())
                AppSettings.get().setAppFirstLaunch(false);
            else
                sendBroadcast(new Intent("com.welrovan.smart.android.intent.action.THEME_CHANGED").setPackage(getPackageName()));

            DataHandler.get(getApplicationContext()).disconnectAll();

            launchHomeScreen();

        }
    }

    /**
     * Starts a HOME intent in a new, cleared task, first aimed at package
     * com.pridanor.launcher.wallpaper.theme. If that start throws, it falls back to this app's
     * Launcher class; finish runs in both cases, even if the fallback throws.
     */
    private void launchHomeScreen() {

        Intent mainActivity = new Intent(Intent.ACTION_MAIN);
        mainActivity.addCategory(Intent.CATEGORY_HOME);
        // setFlags replaces any flags already set, then the addFlags calls add CLEAR_TASK, which
        // only takes effect together with NEW_TASK.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Launcher.mShouldRestart = false;

        try {
            mainActivity.setPackage("com.pridanor.launcher.wallpaper.theme");
            startActivity(mainActivity);
        } catch (Exception e) {
            mainActivity.setComponent(new ComponentName(getApplicationContext(), Launcher.class));
            startActivity(mainActivity);

        } finally {
            finish();
        }

    }


    @Override
    protected void onUserLeaveHint() {
        // LocalBroadcastManager delivers only inside this process.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("com.welrovan.smart.android.action.THEME_LOADED_NEED_RESTART")
                        .setPackage(getPackageName()));

        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the theme is being applied
    }
}
