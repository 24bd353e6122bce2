/*
 * Draws a view that animates itself as a spinning, pulsing rounded shape in a color read from a
 * styled attribute, white by default. startSweetAnimation always cancels the previous animators,
 * then runs three one-second infinite animators: the corner radius goes from 0 to the smaller side
 * and back, the scale goes from 1 to 0.5 and back, and the rotation goes from 0 to 360. Animation
 * starts once the view has a nonzero size, or when it becomes visible after being sized, and stops
 * on detach or when the view is hidden.
 */
package com.lorvalor.rainbow.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lorvalor.rainbow.R;

public class SweetProgressIndicator extends View {
    private int color = Color.WHITE;
    private ValueAnimator cornerAnimator;
    private ValueAnimator scaleAnimator;
    private ValueAnimator rotationAnimator;
    /**
     * The smaller of width and height, used as the final corner radius. It stays 0 until
     * onSizeChanged runs, and that keeps onVisibilityChanged from starting early.
     */
    private int minDimension;

    public SweetProgressIndicator(final Context context) {
        this(context, null);
    }

    public SweetProgressIndicator(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SweetProgressIndicator(final Context context,
                                  final AttributeSet attrs,
                                  final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The color is read from the first attribute of the styleable, and the array is recycled
        // in finally even if the read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SweetProgressIndicator, 0, 0);
        try {
            color = a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    private void startSweetAnimation() {
        stopSweetAnimation();
        cornerAnimator = ValueAnimator.ofInt(0, minDimension);
        cornerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final Integer value = (Integer) animation.getAnimatedValue();
                // RoundRectShape takes eight values, an x and y radius for each corner, so all
                // four corners share one radius.
                final float[] radius = new float[]{value, value, value, value, value, value, value, value};
                final RoundRectShape shape = new RoundRectShape(radius, null, null);
                final ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
                shapeDrawable.setShape(shape);
                shapeDrawable.getPaint().setColor(color);
                // A new ShapeDrawable is set as the background on every frame. Older platform
                // versions use the setBackgroundDrawable call.
                if (Build.VERSION.SDK_INT > 16) {
                    setBackground(shapeDrawable);
                } else {
                    setBackgroundDrawable(shapeDrawable);
                }
            }
        });
        cornerAnimator.setDuration(1000);
        // REVERSE makes the radius grow for one second and shrink for the next, and the scale
        // animator pulses the same way.
        cornerAnimator.setRepeatMode(ValueAnimator.REVERSE);
        cornerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        cornerAnimator.start();

        scaleAnimator = ValueAnimator.ofFloat(1, 0.5f);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                final Float value = (Float) animator.getAnimatedValue();
                setScaleX(value);
                setScaleY(value);
            }
        });
        scaleAnimator.setDuration(1000);
        scaleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimator.start();

        // Rotation uses the default restart mode, so it jumps back from 360 to 0 and spins one
        // full turn per second.
        rotationAnimator = ValueAnimator.ofInt(0, 360);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                final Integer value = (Integer) animator.getAnimatedValue();
                SweetProgressIndicator.this.setRotation(value);
            }
        });
        rotationAnimator.setDuration(1000);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.start();
    }

    private void stopSweetAnimation() {
        endAnimation(cornerAnimator);
        cornerAnimator = null;
        endAnimation(scaleAnimator);
        scaleAnimator = null;
        endAnimation(rotationAnimator);
        rotationAnimator = null;
    }

    /**
     * Null is allowed because the fields start unset and are set to null after each stop.
     */
    private static void endAnimation(final ValueAnimator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        minDimension = Math.min(w, h);
        // A zero width or height would give a zero radius and an invisible view, so animation
        // starts only when both sides are positive.
        if (w > 0 && h > 0) {
            startSweetAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSweetAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any visibility other than VISIBLE stops the animators.
        if (visibility == View.VISIBLE && minDimension > 0) {
            startSweetAnimation();
        } else {
            stopSweetAnimation();
        }
    }
}
