/*
 * Builds and shows a Toast in one chain. The setters record the message, placement and duration,
 * and show creates the toast, displays it and returns it so the caller can cancel it. A gravity of
 * 0 means no placement was chosen, and the system's default position is kept.
 */
package com.welrovan.smart.android.wizard;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A toast placed at the bottom, the centre or a given point.
 */
public class CustomToast {

    public static class Builder {
        private final Context mContext;
        private String mMessage;
        private int mGravity = 0;
        private int mX, mY;
        private int mDuration = Toast.LENGTH_SHORT;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int resId) {
            // Resolves the string resource immediately with the builder's context.
            mMessage = mContext.getString(resId);
            return this;
        }

        public Builder setBottom() {
            mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            return this;
        }

        public Builder center() {
            mGravity = Gravity.CENTER;
            return this;
        }

        /**
         * Places the toast at {x, y} from the top left.
         */
        public Builder setAnchor(int[] anchor) {
            // The anchor must hold at least two entries. setBottom and center do not reset mX and
            // mY, so offsets left by an earlier setAnchor still go to setGravity.
            mGravity = Gravity.TOP | Gravity.LEFT;
            mX = anchor[0];
            mY = anchor[1];
            return this;
        }

        /** Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
        public Builder setDuration(int duration) {
            mDuration = duration;
            return this;
        }

        public Toast show() {
            Toast toast = Toast.makeText(mContext, mMessage, mDuration);
            if (mGravity != 0) toast.setGravity(mGravity, mX, mY);
            toast.show();
            return toast;
        }
    }
}
