package com.welrovan.smart.android;

import android.widget.ImageView;

/**
 * A view that items can be dropped on. The {@link DragController} calls these while a drag runs.
 */
public interface DropTarget {

    class DragObject {
        public Object dragInfo;
        /** The icon that follows the finger. */
        public ImageView dragView;
        /** Set when the item was released over a target. */
        public boolean dragComplete;
        public boolean deferDragViewCleanupPostAnimation;
    }

    boolean isDropEnabled();

    void onDragStart(DragSource source, Object info, int dragAction);

    void onDragEnter(DragObject d);

    void onDragExit(DragObject d);

    boolean acceptDrop(DragObject d);

    void onDragEnd();
}
