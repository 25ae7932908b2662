/*
 * Draws the wrapped drawable twice per frame: once at reduced alpha as the empty state, then
 * clipped to a sine-edged path as the filled part. Bounds and colour filter go to the wrapped
 * drawable. Alpha is kept here and scaled onto it on each draw. Only the animator's update
 * listener sets the progress, so without an animator the wave level stays at the bottom edge.
 */
package com.welrovan.smart.android.booster;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable faded, and over it the drawable in full up to a wave line that rises
 * with the progress (0..1). In indeterminate mode the animator's value is the progress.
 */
public class WaveDrawable extends Drawable {
    /**
     * 70 of 255, about 27% opacity, and further scaled by this drawable's own alpha.
     */
    private static final int FADED_ALPHA = 70;
    private final Drawable mDrawable;
    private final Path mWave = new Path();
    private float mProgress;
    private int mAlpha = 255;
    private ValueAnimator mAnimator;

    public WaveDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public void setIndeterminateAnimator(ValueAnimator animator) {
        if (mAnimator != null)
            mAnimator.cancel();
        mAnimator = animator;
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator must produce Float values, for example from
                // ValueAnimator.ofFloat(0f, 1f); any other type throws ClassCastException.
                mProgress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setIndeterminate(boolean indeterminate) {
        if (mAnimator == null)
            return;
        if (indeterminate)
            mAnimator.start();
        else
            mAnimator.cancel();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // For example, at mAlpha 255 the faded pass uses 70; at 128 it uses 70*128/255, which is
        // 35 by integer division.
        mDrawable.setAlpha(FADED_ALPHA * mAlpha / 255);
        mDrawable.draw(canvas);

        // The y coordinate of the level is measured up from the bottom. With bounds from 0 to 200
        // and progress 0.25, level = 200 - 50 = 150, and the amplitude is a twentieth of the
        // height, 10 px.
        float level = b.bottom - mProgress * b.height();
        float amplitude = b.height() / 20f;
        // The phase turns through four full periods as progress goes from 0 to 1, so the wave
        // shifts as it rises; across the width the sine spans one period.
        double phase = mProgress * 8 * Math.PI;
        mWave.reset();
        mWave.moveTo(b.left, b.bottom);
        for (int x = b.left; x <= b.right; x += 2)
            mWave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * (x - b.left) / b.width() + phase));
        mWave.lineTo(b.right, b.bottom);
        mWave.close();

        canvas.save();
        // The clip limits the second, full-alpha pass to the area below the wave line, which is
        // the filled part.
        canvas.clipPath(mWave);
        mDrawable.setAlpha(mAlpha);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the faded pass lets the background show through.
        return PixelFormat.TRANSLUCENT;
    }
}
