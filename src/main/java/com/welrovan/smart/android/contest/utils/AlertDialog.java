package com.welrovan.smart.android.contest.utils;

import android.content.Context;

/**
 * The contest screens' alert dialog; its Builder is the platform one.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }
}
