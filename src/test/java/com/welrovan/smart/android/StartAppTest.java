/*
 * Runs the app's first start through intent resolution instead of naming activity classes. The
 * launcher-icon intent resolves to the splash, and the intent the splash starts after Launch
 * resolves to the Launcher home, with the first-launch flag going from set to cleared between the
 * two. Native graphics mode lets the screenshot helper render the real decor view into a bitmap
 * that is written as a PNG.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start as Android runs it: the activity the manifest gives for the launcher icon, the tap
 * on Launch, then the home activity the system resolves. Screenshots go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherIconOpensSplashThenLaunchOpensHome() throws Exception {
        // setPackage limits resolution to this app's own activities.
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = start(icon);
        assertEquals(SplashActivity.class, splash.getClass());
        assertTrue(AppSettings.get().isAppFirstLaunch());
        screenshot(splash, "splash");

        ViewGroup launch = splash.findViewById(R.id.lin_launch);
        // Clicks the last child of lin_launch, whatever the row's length.
        launch.getChildAt(launch.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Resolving the started intent again follows whatever activity the manifest maps it to.
        Activity home = start(shadowOf(splash).getNextStartedActivity());
        assertEquals(Launcher.class, home.getClass());
        assertFalse(AppSettings.get().isAppFirstLaunch());
        // Runs work the home activity has posted, so the screenshot shows it loaded.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(home, "home");
    }

    /**
     * Resolves with no flags and loads the activity class by its manifest name. A null
     * resolveActivity result fails here, and asSubclass throws ClassCastException for a
     * non-Activity class.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException when either dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
