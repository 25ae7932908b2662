package com.welrovan.smart.android;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Runs a drag started by a long press: an icon follows the finger over the drag layer, the drop
 * targets are told when the drag starts, enters, leaves, drops and ends. The host activity feeds
 * it every touch event through {@link #onTouchEvent(MotionEvent)}.
 */
public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;

    private final FrameLayout mDragLayer;
    private final int mDragViewSize;
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<>();
    private final int[] mLocation = new int[2];
    private DropTarget.DragObject mDragObject;
    private DropTarget mLastDropTarget;
    private float mLastX, mLastY;

    public DragController(FrameLayout dragLayer, int dragViewSize) {
        mDragLayer = dragLayer;
        mDragViewSize = dragViewSize;
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    public void startDrag(Drawable icon, DragSource source, Object dragInfo) {
        mDragObject = new DropTarget.DragObject();
        mDragObject.dragInfo = dragInfo;
        mDragObject.dragView = new ImageView(mDragLayer.getContext());
        // A copy of its own, so the hover tint and the drag size leave the grid's icon as it is.
        mDragObject.dragView.setImageDrawable(icon.getConstantState().newDrawable().mutate());
        mDragLayer.addView(mDragObject.dragView, new FrameLayout.LayoutParams(mDragViewSize, mDragViewSize));
        moveDragView();
        for (DropTarget target : mDropTargets) {
            target.onDragStart(source, dragInfo, DRAG_ACTION_MOVE);
        }
    }

    /**
     * Returns true while a drag runs, so the event goes no further.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        mLastX = ev.getRawX();
        mLastY = ev.getRawY();
        if (mDragObject == null) return false;
        moveDragView();
        int action = ev.getActionMasked();
        DropTarget target = action == MotionEvent.ACTION_CANCEL ? null : findDropTarget();
        if (target != mLastDropTarget) {
            if (mLastDropTarget != null) mLastDropTarget.onDragExit(mDragObject);
            if (target != null) target.onDragEnter(mDragObject);
            mLastDropTarget = target;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (target != null) {
                mDragObject.dragComplete = true;
                target.onDragExit(mDragObject);
                target.acceptDrop(mDragObject);
            }
            endDrag();
        }
        return true;
    }

    private void endDrag() {
        mDragLayer.removeView(mDragObject.dragView);
        mDragObject = null;
        mLastDropTarget = null;
        for (DropTarget target : mDropTargets) {
            target.onDragEnd();
        }
    }

    private void moveDragView() {
        mDragLayer.getLocationOnScreen(mLocation);
        mDragObject.dragView.setX(mLastX - mLocation[0] - mDragViewSize / 2);
        mDragObject.dragView.setY(mLastY - mLocation[1] - mDragViewSize / 2);
    }

    private DropTarget findDropTarget() {
        for (DropTarget target : mDropTargets) {
            View v = (View) target;
            if (!target.isDropEnabled() || !v.isShown()) continue;
            v.getLocationOnScreen(mLocation);
            if (mLastX >= mLocation[0] && mLastX < mLocation[0] + v.getWidth()
                    && mLastY >= mLocation[1] && mLastY < mLocation[1] + v.getHeight()) {
                return target;
            }
        }
        return null;
    }
}
