/*
 * Ties the handler view to spin logic once the layout is inflated. setup must supply the
 * SpinHelper and listener before any spin can run, because onSpinClick returns without a listener
 * and onSpin returns without a helper. Clicks pass only when spinEnable(true) has been called and
 * no spin is running. The listener's canUserSpin is asked first, then the wheel animates to the
 * result's segment. destroy clears the listener and cancels both animations.
 */
package com.welrovan.smart.android.contest.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.welrovan.smart.android.contest.R;
import com.welrovan.smart.android.contest.utils.SpinHelper;

import java.util.Arrays;

/**
 * The lucky wheel: a tap on the handler asks the listener whether the user may spin, then the
 * wheel turns to the segment of the result SpinHelper gives and reports that result.
 */
public class LuckyGameLayout extends FrameLayout {

    /**
     * Wheel segments clockwise from the pointer at the top, one for each result SpinHelper gives.
     */
    private static final String[] SEGMENTS = {"5C", "AD1", "10C", "NONE", "15C", "AD2", "20C", "AD3"};
    /**
     * Full turns added on top of the final angle so every spin visibly goes around several times.
     */
    private static final int TURNS = 5;
    private static final long SPIN_DURATION = 4000;

    private View mWheel, mHandler;
    private SpinHelper mSpinHelper;
    private IOnSpinListener mListener;
    private ObjectAnimator mSpinAnim, mBounceAnim;
    /**
     * mEnabled is what the owner last asked for through spinEnable; mSpinning is true from the
     * start of a spin animation until its end callback. The handler is clickable only when the
     * first is true and the second is false.
     */
    private boolean mEnabled = false, mSpinning = false;

    public interface IOnSpinListener {
        void onSpinEnd(String result);

        boolean canUserSpin();
    }

    public LuckyGameLayout(Context context) {
        super(context);
    }

    public LuckyGameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mWheel = findViewById(R.id.sp_spin);
        mHandler = findViewById(R.id.sp_handler);
        mHandler.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpinClick();
            }
        });
        // Starts disabled, so nothing spins until the owner calls spinEnable(true).
        spinEnable(false);
    }

    public void setup(SpinHelper spinHelper, IOnSpinListener listener) {
        mSpinHelper = spinHelper;
        mListener = listener;
    }

    public void spinEnable(boolean enable) {
        mEnabled = enable;
        // During a spin the handler stays disabled even when enabling; onAnimationEnd re-applies
        // mEnabled afterwards.
        mHandler.setEnabled(enable && !mSpinning);
    }

    public void onSpinClick() {
        // Ignores taps while disabled or mid-spin, and when setup has not given a listener.
        if (!mEnabled || mSpinning || mListener == null) {
            return;
        }
        if (mListener.canUserSpin()) {
            onSpin();
        }
    }

    public void onSpin() {
        if (mSpinning || mSpinHelper == null) {
            return;
        }
        final String result = mSpinHelper.onSpin();
        int segment = Arrays.asList(SEGMENTS).indexOf(result);
        // Reducing the current rotation modulo 360 keeps the start angle small while leaving the
        // wheel where it visibly is; for example, 2070 becomes 270.
        float from = mWheel.getRotation() % 360;
        // segment i sits i * 45 degrees clockwise of the top, so this angle brings it under the pointer
        float to = 360 * TURNS + (360 - segment * 360f / SEGMENTS.length) % 360;
        mSpinning = true;
        mHandler.setEnabled(false);
        // For "10C" (segment 2), to = 1800 + (360 - 90) % 360 = 2070; from 270 the wheel turns
        // 1800 degrees, ending with segment 2 under the pointer.
        mSpinAnim = ObjectAnimator.ofFloat(mWheel, "rotation", from, to);
        mSpinAnim.setDuration(SPIN_DURATION);
        // Decelerating so the wheel slows into its final segment.
        mSpinAnim.setInterpolator(new DecelerateInterpolator());
        mSpinAnim.addListener(new AnimatorListenerAdapter() {
            // Per-spin flag. onAnimationEnd also runs after a cancel, so this flag stops a
            // cancelled spin from reporting a result.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared on both paths, finished or cancelled, so a later spin is not blocked.
                mSpinning = false;
                // Restores the handler from mEnabled, which the owner may have changed during the
                // spin.
                mHandler.setEnabled(mEnabled);
                if (!cancelled && mListener != null) {
                    mListener.onSpinEnd(result);
                }
            }
        });
        mSpinAnim.start();
    }

    public void startBounce() {
        // Built once on first use and reused on later calls.
        if (mBounceAnim == null) {
            mBounceAnim = ObjectAnimator.ofPropertyValuesHolder(mHandler,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 1.15f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 1.15f));
            mBounceAnim.setDuration(500);
            // INFINITE with REVERSE grows the handler to 1.15 over 500 ms and shrinks it back,
            // without end until cancelBounce.
            mBounceAnim.setRepeatCount(ObjectAnimator.INFINITE);
            mBounceAnim.setRepeatMode(ObjectAnimator.REVERSE);
        }
        mBounceAnim.start();
    }

    public void cancelBounce() {
        if (mBounceAnim != null) {
            mBounceAnim.cancel();
        }
        // cancel() leaves the handler at whatever scale it had reached, so the scale is reset
        // here.
        mHandler.setScaleX(1f);
        mHandler.setScaleY(1f);
    }

    public void destroy() {
        // The listener is dropped first, so canceling the spin below cannot call onSpinEnd.
        mListener = null;
        cancelBounce();
        if (mSpinAnim != null) {
            mSpinAnim.cancel();
        }
    }
}
