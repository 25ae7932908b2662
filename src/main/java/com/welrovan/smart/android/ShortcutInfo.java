/*
 * An ItemInfo whose target is given as an Intent.
 */
package com.welrovan.smart.android;

import android.content.Intent;

public class ShortcutInfo extends ItemInfo {
    public Intent intent;
}
