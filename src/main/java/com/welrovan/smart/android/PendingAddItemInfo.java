/*
 * An ItemInfo that carries only the component it refers to.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;

public class PendingAddItemInfo extends ItemInfo {
    public ComponentName componentName;
}
