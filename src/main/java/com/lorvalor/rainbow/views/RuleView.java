/*
 * Draws a solid horizontal bar that fills the view's padded area with the color passed to
 * setColor. Its height is the vertical padding plus the thickness from setThickness, and its width
 * must come from a bounded spec. The ColorDrawable's bounds are set during layout, and the
 * drawable is painted in onDraw.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class RuleView extends View {
    private ColorDrawable colorDrawable = null;
    private int thickness = 0;

    public RuleView(Context context) {
        super(context);
    }
    public RuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

            // Width is taken straight from the spec size, so an unspecified spec, which has no
            // usable size, is rejected.
            if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
                throw new UnsupportedOperationException("RuleView does not support unspecified width specs");
            }

            // For example, padding 4 + 4 and thickness 2 ask for 10. resolveSize caps that under
            // AT_MOST or replaces it under EXACTLY.
            final int desiredHeight = getPaddingTop() + getPaddingBottom() + thickness;
            setMeasuredDimension(widthSpecSize, resolveSize(desiredHeight, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Bounds are reset only when the layout changed and a drawable exists.
            if (changed && colorDrawable != null) {
                colorDrawable.setBounds(
                        getPaddingLeft(),
                        getPaddingTop(),
                        getWidth() - getPaddingRight(),
                        getHeight() - getPaddingBottom()
                );
            }
        }

        /**
         * Set the ruler's thickness in pixels.
         * @param thickness thickness in px
         */
        public void setThickness(final int thickness) {
            if (this.thickness != thickness) {
                this.thickness = thickness;
                setMinimumHeight(thickness);
                requestLayout();
            }
        }

        /**
         * Set the color of the ruler.
         * @param color argb formatted color
         */
        public void setColor(final int color) {
            if (colorDrawable == null) {
                colorDrawable = new ColorDrawable(color);
            } else if (colorDrawable.getColor() != color) {
                colorDrawable.setColor(color);
                // invalidate must run on the main thread; from any other thread, postInvalidate
                // queues the redraw there.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    invalidate();
                } else {
                    postInvalidate();
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Painted before super.onDraw, so anything the base class draws lands on top.
            if (colorDrawable != null) {
                colorDrawable.draw(canvas);
            }
            super.onDraw(canvas);
        }
}
