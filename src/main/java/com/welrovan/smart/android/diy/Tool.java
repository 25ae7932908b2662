package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class Tool {
    public static int dp2px(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Height of the system navigation bar in pixels, or 0 when the platform has no such dimen.
     */
    public static int getNavigationHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
