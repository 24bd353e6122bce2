package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;

import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.util.WPDrawableCompat;

/**
 * Networked Image view that supports drawing a Drawable on center of the view.
 */
public class CenterDrawableNetworkAnimatedImageView extends NetworkAnimatedImageView {
    /**
     * Starts hidden; only the attribute, setShowCenterDrawable(true) or nothing else turns it on,
     * and findCenterDrawableBounds can turn it back off.
     */
    private Drawable centerDrawable = null;
    private boolean showCenterDrawable = false;

    /**
     * An Image view that supports drawing a drawable on center of the image view.
     * @param context The {@link Context} that the View is working in.
     */
    public CenterDrawableNetworkAnimatedImageView(final Context context) {
        super(context);
        init(null);
    }

    /**
     * An Image view that supports drawing a drawable on center of the image view.
     * @param context The {@link Context} that the View is working in.
     * @param attrs The {@link AttributeSet} the view is based on.
     */
    public CenterDrawableNetworkAnimatedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Reads attributes only when inflated from XML; from code the view has no center drawable and
     * the show flag stays false.
     */
    private void init(final AttributeSet attrs) {
        final Context context = getContext();
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CenterDrawableNetworkAnimatedImageView, 0, 0);
            // Index 0: center drawable, index 1: whether to show it.
            if (a.hasValue(0)) {
                // The view has no size yet here, so bounds stay empty and both invalidations in
                // setCenterDrawable do nothing; onLayout sets the bounds later.
                setCenterDrawable(a.getDrawable(0));
            }
            showCenterDrawable = a.getBoolean(1, false);
            a.recycle();
        }
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bounds are recomputed on every layout because size and padding may have changed.
        if (centerDrawable != null) {
            findCenterDrawableBounds();
        }
    }

    /**
     * Precondition: centerDrawable is non-null. When the drawable does not fit inside the padded
     * area, the show flag is cleared and stays cleared after a later, larger layout until
     * setShowCenterDrawable(true) is called again. Example: available 100x60, drawable 40x20 gives
     * left = paddingLeft + 30, top = paddingTop + 20.
     */
    private void findCenterDrawableBounds() {
        final int centerDrawableWidth = centerDrawable.getIntrinsicWidth();
        final int centerDrawableHeight = centerDrawable.getIntrinsicHeight();

        final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        if (availableHeight < centerDrawableHeight || availableWidth < centerDrawableWidth) {
            showCenterDrawable = false;
            return;
        }

        // Find where to draw the center drawable.
        final int centerDrawableTop = getPaddingTop() + (availableHeight - centerDrawableHeight) / 2;
        final int centerDrawableLeft = getPaddingLeft() + (availableWidth - centerDrawableWidth) / 2;
        centerDrawable.setBounds(centerDrawableLeft,
                                 centerDrawableTop,
                                 centerDrawableLeft + centerDrawableWidth,
                                 centerDrawableTop + centerDrawableHeight);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (showCenterDrawable && centerDrawable != null) {
            centerDrawable.draw(canvas);
        }
    }

    /**
     * Sets the centerDrawable show status.
     *
     * @param show boolean of whether to visually show the centerDrawable. centerDrawable will be checked for null.
     */
    public void setShowCenterDrawable(final boolean show) {
        if (showCenterDrawable != show) {
            showCenterDrawable = show;
            invalidateCenterDrawable();
        }
    }

    /**
     * Invalidate the whole center drawable, but not the entire ImageView.
     */
    private void invalidateCenterDrawable() {
        // Empty bounds mean nothing has been drawn yet, so there is nothing to repaint.
        if (centerDrawable != null && !centerDrawable.getBounds().isEmpty()) {
            // invalidateSelf reaches this view through the callback set in setCenterDrawable and
            // is only used on the main thread; other threads post an invalidate of just the dirty
            // rectangle.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                centerDrawable.invalidateSelf();
            } else {
                final Rect dirty = WPDrawableCompat.getDirtyBounds(centerDrawable);
                if (!dirty.isEmpty()) {
                    postInvalidate(dirty.left, dirty.top, dirty.right, dirty.bottom);
                }
            }
        }
    }

    /**
     * Sets the center drawable for this ImageView.
     */
    public void setCenterDrawable(final Drawable drawable) {
        // Compared by identity. The drawable must be non-null, since setCallback is called on it.
        if (centerDrawable != drawable) {
            // Force the old centerDrawable to invalidate so it removes itself from the view.
            invalidateCenterDrawable();

            drawable.setCallback(this);
            centerDrawable = drawable;

            // Before the first measure the bounds are left for onLayout to compute.
            if (getHeight() > 0 && getWidth() > 0) {
                // If this view has already been measured, we can calculate this now.
                findCenterDrawableBounds();
            }

            // Force the new centerDrawable to invalidate to draw itself.
            invalidateCenterDrawable();
        }
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Without this, invalidateSelf from the center drawable would not repaint this view.
        return who == centerDrawable || super.verifyDrawable(who);
    }
}
