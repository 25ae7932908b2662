/*
 * Shared behaviour for the buttons in the drop-target bar. The owning Launcher is taken from the
 * context. The dragged icon gets a hover tint on enter, and the tint is cleared on exit. mActive
 * decides whether DragController's findDropTarget may pick the button.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text button in the launcher's drop-target bar. It takes drops only while active; the bar is
 * hidden again when a drag ends.
 */
public abstract class ButtonDropTarget extends TextView implements DropTarget {
    protected Launcher mLauncher;
    /**
     * ARGB tint for the drag icon while it is over this target. 0 is transparent black, so with
     * SRC_ATOP the icon stays unchanged until a subclass sets a colour.
     */
    protected int mHoverColor = 0;
    protected boolean mActive;
    protected int mTransitionDuration;

    public ButtonDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Throws ClassCastException when inflated under any context other than the Launcher
        // activity.
        mLauncher = (Launcher) context;
        mTransitionDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Returns the first non-null of the left, top, right and bottom compound drawables, or null
     * when none is set.
     */
    protected Drawable getCurrentDrawable() {
        for (Drawable d : getCompoundDrawables()) {
            if (d != null) return d;
        }
        return null;
    }

    @Override
    public boolean isDropEnabled() {
        return mActive;
    }

    @Override
    public void onDragEnter(DragObject d) {
        d.dragView.setColorFilter(mHoverColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onDragExit(DragObject d) {
        d.dragView.clearColorFilter();
    }

    @Override
    public void onDragEnd() {
        ((View) getParent()).setVisibility(View.GONE);
    }
}
