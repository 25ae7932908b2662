/*
 * Shows a splash screen that plays a frame-by-frame logo animation and, when the user taps to
 * continue, plays the same frames backwards before leaving. onCreate builds both a forward and a
 * reverse animation from the same numbered drawables and starts the forward one. onLaunch swaps in
 * the reverse one, raises the starting flag that blocks Back, and after a delay calls
 * openActivity. openActivity either hands a queued theme package to ApplyThemeActivity or clears
 * the first-launch setting and calls launch to start the home screen. The icon pack and
 * ThemeHelper are initialised in onCreate only when no theme package is queued, and again in
 * onLaunch.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

public class SplashActivity extends Activity {
    private ImageView imageLogo;
    private AnimationDrawable revAnimation;
    /**
     * Becomes true once onLaunch begins the exit sequence; onBackPressed ignores Back while it is
     * set, so the user cannot leave during the 2500 ms transition. It is never reset because the
     * activity finishes afterwards.
     */
    private boolean starting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // A null or empty value means no theme is waiting to be applied; a non-empty value is also
        // the second package searched for logo frames below.
        final String packageName = ThemeUtils.get().getQueuePackage(this);
        if (packageName == null || packageName.isEmpty()) {
            AppSettings.get().setIconPack(getPackageName());
            ThemeHelper.init(getApplicationContext());
        }
        imageLogo = findViewById(R.id.splash_image);
        TextView tvMessage = findViewById(R.id.textview_agreement);
        tvMessage.setLinksClickable(true);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        final AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(true);
        Resources res = getResources();
        // Frames 1 to 67 are shown for 35 ms each, so a complete run lasts at most 67 × 35 = 2345
        // ms.
        for (int i = 1; i <= 67; i++) {
            String name = "animation_logo_" + String.format("%d", i);
            int globeId = res.getIdentifier(
                    name, "drawable", getPackageName());
            // getIdentifier returns 0 when a name is not found, so the lookup falls back to the
            // fully qualified "package:drawable/name" form; frames found in neither place are
            // skipped, so the animation can have fewer than 67 frames.
            if (globeId == 0)
                globeId = res.getIdentifier(
                        packageName + ":drawable/" + name, null, null);
            if (globeId != 0) {
                Drawable globeDrawable = res.getDrawable(globeId);
                animation.addFrame(globeDrawable, 35);
            }
        }
        revAnimation = new AnimationDrawable();
        revAnimation.setOneShot(true);
        // The same frames are loaded in reverse order, from 67 down to 1, so tapping plays the
        // logo animation backwards.
        for (int i = 67; i >= 1; i--) {
            String name = "animation_logo_" + String.format("%d", i);
            int globeId = res.getIdentifier(
                    name, "drawable", getPackageName());
            if (globeId == 0)
                globeId = res.getIdentifier(
                        packageName + ":drawable/" + name, null, null);
            if (globeId != 0) {
                Drawable globeDrawable = res.getDrawable(globeId);
                revAnimation.addFrame(globeDrawable, 35);
            }
        }
        imageLogo.setImageDrawable(animation);
        // Starting is deferred through the view's message queue so the animation begins after
        // onCreate has returned and the view is set up.
        imageLogo.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!starting)
            super.onBackPressed();
    }

    /**
     * A non-empty package opens the theme screen with it as the "package" extra; otherwise the
     * first-launch flag is cleared and the home screen is started. The splash closes on both
     * paths.
     */
    public void openActivity(String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            startActivity(new Intent(SplashActivity.this,
                    ApplyThemeActivity.class).putExtra("package", packageName));
            finish();
        } else {
            AppSettings.get().setAppFirstLaunch(false);
            launch();
        }
    }

    /**
     * Takes a View, so it can serve as a click handler; it reads the queued package again at tap
     * time instead of reusing the value from onCreate.
     */
    public void onLaunch(View v) {
        starting = true;
        final String packageName = ThemeUtils.get().getQueuePackage(this);
        findViewById(R.id.lin_launch).animate().alpha(0f).setDuration(300).start();
        imageLogo.setImageDrawable(revAnimation);
        imageLogo.post(new Runnable() {
            @Override
            public void run() {
                revAnimation.start();
                AppSettings.get().setIconPack(getPackageName());
                if (packageName == null || packageName.isEmpty())
                    ThemeHelper.init(getApplicationContext());
                // A 2500 ms delay leaves time for the reversed animation, at most 2345 ms, to
                // finish before the next screen opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(packageName);
                    }
                }, 2500);
            }
        });
    }

    /**
     * Starts this app's home activity as the root of a fresh task. setPackage limits resolution to
     * this app; if startActivity throws, the intent is pointed at the Launcher class explicitly.
     * finish runs in the finally block, so the splash closes whether or not either start succeeds.
     */
    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            intent.setComponent(new ComponentName(getApplicationContext(),
                    com.welrovan.smart.android.Launcher.class));
            startActivity(intent);
        } finally {
            finish();
        }
    }
}
