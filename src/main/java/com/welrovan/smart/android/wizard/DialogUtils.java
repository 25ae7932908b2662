package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.welrovan.smart.android.R;

public class DialogUtils {

    /**
     * Tells the user which theme is being applied: the theme app's label, or its package name
     * when it is not installed.
     */
    public static void launchTheme(Activity activity, String pkg) {
        CharSequence name = pkg;
        PackageManager pm = activity.getPackageManager();
        try {
            name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Toast.makeText(activity, activity.getString(R.string.theme_applying, name), Toast.LENGTH_SHORT).show();
    }
}
