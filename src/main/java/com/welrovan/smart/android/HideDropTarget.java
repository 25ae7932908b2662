/*
 * Drop target that hides an app from the launcher. Dropping a hideable item appends its flattened
 * component to the hidden apps list in AppSettings, forces a model reload, reloads the search app
 * provider, and shows a toast on the first hide. dragItemComponentName decides what is hideable,
 * and onDragStart uses the same test to show or hide the target's parent. The crossfading drawable
 * and text colour switch to the hover look on enter and are reset on exit, or at the next drag
 * start after a drop.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.search.provider.AppProvider;
import com.welrovan.smart.android.search.utils.DataHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.wizard.CustomToast;

import java.util.ArrayList;

public class HideDropTarget extends ButtonDropTarget {
    private TransitionDrawable mDrawable;
    private ColorStateList mOriginalTextColor;

    public HideDropTarget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HideDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mOriginalTextColor = getTextColors();
        // mHoverColor and mTransitionDuration are inherited from ButtonDropTarget.
        mHoverColor = getResources().getColor(R.color.hide_target_hover_tint);

        mDrawable = (TransitionDrawable) getCurrentDrawable();
        if (mDrawable != null) {
            mDrawable.setCrossFadeEnabled(true);
        }

        //Hide textView while using landscape on smartPhones
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !LauncherAppState.getInstance().isScreenLarge()) {
            setText("");
        }
    }

    /**
     * Returns the component to hide, or null if the item is not hideable. Item types 5 and 7 are
     * checked first, whatever the class. Then come AppInfo, ShortcutInfo with an explicit
     * component, and PendingAddItemInfo; anything that is not an ItemInfo gives null.
     */
    private ComponentName dragItemComponentName(Object dragInfo) {
        if (dragInfo instanceof ItemInfo) {
            if (((ItemInfo) dragInfo).itemType == 5) {
                return null;   // item types 5 and 7 cannot be hidden
            } else if (((ItemInfo) dragInfo).itemType == 7) {

                return null;
            } else if (dragInfo instanceof AppInfo) {
                return ((AppInfo) dragInfo).componentName;
            } else if (dragInfo instanceof ShortcutInfo) {
                ShortcutInfo shortcutInfo = ((ShortcutInfo) dragInfo);
                // Shortcuts whose intent has no explicit component have nothing to record, so they
                // cannot be hidden.
                if (shortcutInfo.intent == null || shortcutInfo.intent.getComponent() == null) {
                    return null;
                }
                String pack = shortcutInfo.intent.getComponent().getPackageName();
                // Shortcuts into the theme package are never offered for hiding.
                if (pack.equals("com.pridanor.launcher.wallpaper.theme")) return null;
                return shortcutInfo.intent.getComponent();
            } else if (dragInfo instanceof PendingAddItemInfo) {
                return ((PendingAddItemInfo) dragInfo).componentName;
            }
        }
        return null;
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        // The hide happens here as a side effect of acceptDrop.
        ComponentName componentName = dragItemComponentName(d.dragInfo);
        if (componentName != null) {

            // No duplicate check is made, so hiding an already hidden component appends it again.
            ArrayList<String> list = AppSettings.get().getHiddenAppsList();
            // Stored as "package/class", e.g. pkg/pkg.MainActivity.
            list.add(componentName.flattenToString());
            AppSettings.get().setHiddenAppsList(list);

            /**
             *  remove hidden apps & force reload
             */
            mLauncher.getModel().forceReload();

            // The flag is set before the toast, so the message appears only on the first hide.
            if(!mLauncher.hasHiddenBefore()) {
                mLauncher.setHasHiddenBefore();
                new CustomToast.Builder(mLauncher)
                        .setBottom()
                        .setMessage(R.string.hide_message_first)
                        .show();
            }
            AppProvider appProvider = DataHandler.get(mLauncher).getAppProvider();
            // If no provider is available, the search reload is skipped.
            if (appProvider != null) appProvider.reload();
        }
        // Cleared whether or not anything was hidden.
        d.deferDragViewCleanupPostAnimation = false;

        // Returns false even after a successful hide.
        return false;
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        // Uses the same test as acceptDrop, so the parent container is visible only for items a
        // drop would hide, and mActive matches.
        boolean isVisible = dragItemComponentName(info) != null;
        mActive = isVisible;

        mDrawable.resetTransition();
        setTextColor(mOriginalTextColor);
        ((ViewGroup) getParent()).setVisibility(isVisible ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        // Cleared after the superclass handling, so the target is inactive until the next drag
        // start.
        mActive = false;
    }

    @Override
    public void onDragEnter(DragObject d) {
        super.onDragEnter(d);
        // Crossfades to the hover state over the inherited duration.
        mDrawable.startTransition(mTransitionDuration);
        setTextColor(mHoverColor);
    }

    @Override
    public void onDragExit(DragObject d) {
        super.onDragExit(d);
        // After a completed drop, the hover look is kept until onDragStart resets it on the next
        // drag.
        if (!d.dragComplete) {
            mDrawable.resetTransition();
            setTextColor(mOriginalTextColor);
        }
    }
}
