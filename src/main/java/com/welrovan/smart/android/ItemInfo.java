package com.welrovan.smart.android;

/**
 * Base of the items shown on the launcher and dragged around it.
 */
public class ItemInfo {
    public static final int ITEM_TYPE_APPLICATION = 0;

    public int itemType;
}
