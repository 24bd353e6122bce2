/*
 * Draws a solid color over its children, inside the padding, when an overlay color is set and
 * showing is switched on. The drawable's bounds are set when the color is set and again on every
 * layout. Changes invalidate only the overlay area, and only while the view is visible.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lorvalor.rainbow.R;

public class OverlayColorFrameLayout extends FrameLayout {

    private ColorDrawable overlayColor;
    /**
     * Off by default, so a color that has been set is not drawn until setShowOverlay(true) is
     * called.
     */
    private boolean showOverlay = false;

    public OverlayColorFrameLayout(Context context) {
        super(context);
    }

    public OverlayColorFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayColorFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverlayColorFrameLayout, defStyle, 0);
        // The first styled attribute gives the color; transparent, the default, means no overlay.
        setOverlayColor(a.getColor(0, Color.TRANSPARENT));
        a.recycle();
    }

    /**
     * Set a color drawable to all the boundaries of the framelayout.
     *
     * @param color the overlay color; transparent removes the overlay
     */
    public void setOverlayColor(int color) {
        if (color == Color.TRANSPARENT) {
            if (overlayColor != null) {
                // Invalidated first, while the old bounds are still known.
                invalidateIfNeeded();
                overlayColor = null;
            }
        } else if (overlayColor == null || overlayColor.getColor() != color) {
            overlayColor = new ColorDrawable(color);
            // Before the first layout, width and height are 0, so these bounds may be empty or
            // negative until onLayout sets them again.
            overlayColor
                    .setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                            - getPaddingBottom());
            invalidateIfNeeded();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (overlayColor != null) {
            // right - left and bottom - top are the view's new width and height.
            overlayColor.setBounds(getPaddingLeft(), getPaddingTop(), right - left - getPaddingRight(), bottom - top
                    - getPaddingBottom());
        }
    }

    public void setShowOverlay(boolean show) {
        if (this.showOverlay != show) {
            this.showOverlay = show;
            invalidateIfNeeded();
        }
    }

    private void invalidateIfNeeded() {
        // An invisible view, or one with no overlay, needs no redraw.
        if (getVisibility() == View.VISIBLE && overlayColor != null) {
            invalidate(new Rect(overlayColor.getBounds()));
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the overlay covers them.
        super.dispatchDraw(canvas);
        if (overlayColor != null && showOverlay) {
            overlayColor.draw(canvas);
        }
    }


}
