/*
 * Swaps a TextView's text with a vertical slide and cross-fade. setTextWithAnimate snapshots the
 * current layout into a bitmap and starts a 500 ms ValueAnimator whose value, animationProgress,
 * runs from 1 or -1 to 0. When the animator starts, the real text color is made transparent and
 * the new text is set. While the animator runs, dispatchDraw draws the old bitmap and the new
 * layout by hand, each moved by a fraction of the layout height and faded according to the
 * progress. Ending or cancelling the animator restores the saved color.
 */
package com.lorvalor.rainbow.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that supports an animation when changing the text.
 */
public class AnimatedTextView extends TextView {

    public static final int FADE_UP = 0;
    public static final int FADE_DOWN = 1;

    private static final long ANIMATION_DURATION = 500;

    /**
     * Vertical offset of the old bitmap as a fraction of the layout height: 0 at the start, moving
     * toward -1 (FADE_DOWN) or 1 (FADE_UP) as progress nears 0.
     */
    private float delta;
    private int save;
    private CharSequence text;
    private ValueAnimator animator;
    /**
     * Runs from 1 (FADE_DOWN) or -1 (FADE_UP) to 0; its sign sets the direction and its size sets
     * the old text's opacity.
     */
    private float animationProgress;
    private boolean animating;
    private Layout oldLayout;
    private Bitmap oldLayoutBitmap;
    private Layout layout;
    /**
     * The text color captured before it is made transparent; it is used to draw the new layout and
     * is restored at the end.
     */
    private int textColor;
    private int leftPadding;
    private int oldLeftPadding;
    private int topPadding;
    private int oldTopPadding;
 
    public AnimatedTextView(Context context) {
        super(context);
    }

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimatedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Save text we want to animate to and use it when the animation has been started.
     * The old layout is drawn into a bitmap that is faded out.
     * @param text new text
     * @param animatineType the type of animation
     */
    public void setTextWithAnimate(CharSequence text, int animatineType) {
        // Cancelling a running animator restores the text color before it is read again.
        if (animator != null) {
            animator.cancel();
        }
        this.text = text;
        oldLayout = getLayout();
        oldLayoutBitmap = Bitmap.createBitmap(oldLayout.getWidth(), oldLayout.getHeight(), Bitmap.Config.ARGB_4444); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(oldLayoutBitmap);
        oldLayout.draw(canvas);
        // The old paddings are kept so the snapshot is placed where the old text sat, even if the
        // padding differs later.
        oldLeftPadding = getTotalPaddingLeft();
        oldTopPadding = getTotalPaddingTop();


        // Any other type starts no animator, so the text is stored but setText is never called.
        switch (animatineType) {
            case FADE_UP:
                startFadeUp();
                break;
            case FADE_DOWN:
                startFadeDown();
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!animating) {
            super.dispatchDraw(canvas);
            return;
        }

        // The shared layout paint is cleared before super runs; both texts are then drawn by hand
        // below, each with its own alpha.
        layout = getLayout();
        layout.getPaint().setColor(Color.TRANSPARENT);
        layout.getPaint().setAlpha(0);
        super.dispatchDraw(canvas);

        leftPadding = getTotalPaddingLeft();
        topPadding = getTotalPaddingTop();

        // At progress 0 the old text is fully faded, so the snapshot is skipped. For FADE_DOWN at
        // 0.5, delta is -0.5, so the snapshot is drawn half a layout height up at alpha 127, while
        // the new text is drawn half a height down at alpha 127.
        if (animationProgress != 0 && oldLayout != null) {
            if (animationProgress < 0) {
                delta = 1 - Math.abs(animationProgress);
            } else {
                delta = -1 * (1 - Math.abs(animationProgress));
            }
            save = canvas.save();
            canvas.translate(oldLeftPadding, (oldTopPadding + layout.getHeight() * delta));
            // The old layout's paint supplies the alpha used to draw the bitmap.
            oldLayout.getPaint().setAlpha((int) (Math.abs(animationProgress) * 255));
            canvas.drawBitmap(oldLayoutBitmap, 0, 0, oldLayout.getPaint());

            canvas.restoreToCount(save);
        }
        save = canvas.save();

        // The new text starts a full layout height away, below for FADE_DOWN and above for
        // FADE_UP, and slides into place as progress reaches 0.
        canvas.translate(leftPadding, topPadding + layout.getHeight() * animationProgress);
        // The color must be set before the alpha, because setColor also replaces the alpha.
        layout.getPaint().setColor(textColor);
        layout.getPaint().setAlpha((int) ((1 - Math.abs(animationProgress)) * 255));
        layout.draw(canvas);

        canvas.restoreToCount(save);
    }

    /*
     * fade down as new text fades in
     */
    private void startFadeDown() {

        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animationProgress = 1.0f;
        initAnimationStates();
    }

    /*
    * fade up as new text fades in
    */
    private void startFadeUp() {
        animator = ValueAnimator.ofFloat(-1.0f, 0.0f);
        animationProgress = -1.0f;
        initAnimationStates();
    }

    private void initAnimationStates() {

        // Read before the animator starts, while the text color is still the real one;
        // onAnimationStart then makes it transparent.
        textColor = getTextColors().getColorForState(getDrawableState(), 0);


        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                animationProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The color goes transparent before setText so the new text is not shown by normal
                // drawing; animating is set last, once the new text is in place.
                setTextColor(Color.TRANSPARENT);
                setText(text);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                setTextColor(textColor);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                setTextColor(textColor);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    } 
}
