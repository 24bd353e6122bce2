/*
 * Paints a circular ripple from the touch point over a Button and calls the stored click listener
 * once the release animation finishes. onTouchEvent records the touch point and gesture phase in
 * shared fields, which onDraw reads to paint the circle. A press shows a faint circle. On release,
 * a Handler-posted Runnable grows the radius and fades the paint step by step until it reaches
 * endRadius. Leaving the bounds or a cancel clears the ripple and skips that click.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.material.R;

public class RippleButton extends Button {
    private float duration = 250;
    private float speed = 1;
    private float radius = 0;
    private Paint paint = new Paint();
    private Handler handler;
    private float endRadius = 0;
    private float rippleX = 0;
    private float rippleY = 0;
    private int touchAction;
    private int width = 0;
    private int height = 0;
    private final int mRippleColor;
    private OnClickListener clickListener = null;
    /**
     * Lets the anonymous Runnable pass this button to the listener, since `this` inside it is the
     * Runnable.
     */
    private RippleButton thisRippleView = this;

    public RippleButton(Context context) {
        this(context, null);
    }

    public RippleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The color comes from the rippleColor attribute, with a fixed color resource as fallback. The
     * Handler and Paint are set up only outside edit mode.
     */
    public RippleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { R.attr.rippleColor }, defStyleAttr, 0);
            mRippleColor = a.getColor(0, context.getResources().getColor(2131100065));
            a.recycle();
        } else {
            mRippleColor = context.getResources().getColor(2131100065);
        }

        if(!isInEditMode()) {
            handler = new Handler();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRippleColor);
            paint.setAntiAlias(true);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn only while 0 < radius < endRadius. After release, each draw invalidates again, so
        // frames keep coming while the Runnable grows the radius.
        if (radius > 0 && radius < endRadius) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
            if (touchAction == MotionEvent.ACTION_UP) invalidate();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        rippleX = event.getX();
        rippleY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                touchAction = MotionEvent.ACTION_DOWN;
                // endRadius is the largest distance from the touch point to any edge. A 400x100
                // button touched at (100, 30) gives max(300, 100, 30, 70) = 300, so the press
                // circle starts at 75.
                endRadius = Math.max(Math.max(Math.max(width - rippleX, rippleX),
                        rippleY), height - rippleY);
                paint.setAlpha(90);
                radius = endRadius / 4;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // A gesture already cancelled by leaving the bounds ends here, with no animation
                // and no click.
                if (touchAction == MotionEvent.ACTION_CANCEL) break;
                touchAction = MotionEvent.ACTION_UP;
                radius = 1;
                endRadius = Math.max(Math.max(Math.max(width - rippleX, rippleX), rippleY), height - rippleY);
                // Growth per step is 300 / 250 * 10 = 12px, so about 25 steps reach endRadius
                // while alpha falls from 90 toward 0.
                speed = endRadius / duration * 10;
                handler.postDelayed(new Runnable() {@Override public final void run() {
                    if (radius < endRadius) {
                        radius += speed;
                        paint.setAlpha(90 - (int) (radius / endRadius * 90));
                        handler.postDelayed(this, 1);
                    }
                    // view has been tapped, call the listener
                    else if (clickListener != null) {
                        clickListener.onClick(thisRippleView);
                    }
                } }, 10);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds releases the parent's interception and marks the gesture
                // cancelled, so the later ACTION_UP skips the click.
                if (rippleX < 0 || rippleX > width || rippleY < 0 || rippleY > height) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    touchAction = MotionEvent.ACTION_CANCEL;
                    radius = 0;
                    invalidate();
                } else {
                    touchAction = MotionEvent.ACTION_MOVE;
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                touchAction = MotionEvent.ACTION_CANCEL;
                radius = 0;
                invalidate();
                break;
        }
        return false;
    }

    /**
     * Keeps the listener in this class instead of handing it to the base class, so it is called
     * from the ripple Runnable.
     */
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }
}
