/*
 * Checks that the splash shows its image and an agreement text carrying two URL links, and that
 * tapping Launch while a theme is queued finishes the splash and starts the theme-applying
 * activity for that package.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Clicks the child at index 1 of lin_launch, then idles 3 s of simulated time so delayed posts
     * run before the activity is required to be finishing. Returns the next activity the splash
     * started.
     */
    private Intent launch() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(((ImageView) a.findViewById(R.id.splash_image)).getDrawable() != null);
        CharSequence agreement = ((TextView) a.findViewById(R.id.textview_agreement)).getText();
        assertEquals(2, ((Spanned) agreement).getSpans(0, agreement.length(), URLSpan.class).length);

        ((ViewGroup) a.findViewById(R.id.lin_launch)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void launchWithQueuedThemeAppliesIt() {
        // The theme is queued before the splash is built so that its launch path finds it.
        ThemeUtils.get().addToQueueData(RuntimeEnvironment.getApplication(), "com.welrovan.theme.ocean");
        Intent apply = launch();
        assertEquals(ApplyThemeActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("com.welrovan.theme.ocean", apply.getStringExtra("package"));
        // The flag is still set because only the splash has run; StartAppTest sees it cleared once
        // the home activity starts.
        assertTrue(AppSettings.get().isAppFirstLaunch());
    }
}
