/*
 * Network check for the launcher, passed straight on to ContestUtils.isNetworkAvailable.
 */
package com.welrovan.smart.android;

import android.content.Context;

import com.welrovan.smart.android.contest.utils.ContestUtils;

public final class Utilities {
    public static boolean isNetworkAvailable(Context context) {
        return ContestUtils.isNetworkAvailable(context);
    }
}
