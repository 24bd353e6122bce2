/*
 * Shows its drawable through an image matrix, which fitImage resets to a centred fit whenever the
 * drawable or the view size changes; this also resets zoom to 1. A pinch scales the matrix around
 * the fingers' focus, from 1x to 4x of the fitted size, and a one-finger drag pans it, but only
 * while zoomed in. After each change, clampAndApply shifts the image so it is centred on any axis
 * where it is smaller than the view, and otherwise leaves no gap at either edge. A release at
 * fitted size counts as a click.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/** Image view that fits its image and lets the user zoom it (pinch, 1x to 4x) and pan the zoomed image. */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;

    /**
     * Holds the fit, zoom and pan combined, while zoom tracks only the scale relative to the fit.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * The last pointer position, used to compute each drag delta.
     */
    private final PointF last = new PointF();
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so the resulting zoom stays between 1 and MAX_ZOOM. At
                // zoom 3, a requested 1.5 is cut to 4/3, giving zoom 4. At zoom 1.2, a requested
                // 0.5 becomes 1/1.2, giving zoom 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                clampAndApply();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        zoom = 1f;
        matrix.reset();
        // With no drawable of known size, or before layout gives the view a size, the matrix stays
        // at identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /** Keeps the image over the view: centred when smaller than the view, edge to edge otherwise. */
    private void clampAndApply() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            // Example on the x axis with a view width of 1000. An image 800 wide at left 50 moves
            // by 50, so it is centred at left 100. An image 1500 wide at left 120 moves by -120,
            // so its left edge meets the view's. If its right edge is at 900, it moves by 100.
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so isInProgress is current for the move
        // handling below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is ignored during a pinch and at fitted size. last is still updated, so
                // a later drag does not jump.
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    clampAndApply();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the drag continues from a finger that is still down:
                // pointer 1 if index 0 lifted, otherwise pointer 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_UP:
                // Any release at fitted size calls performClick, including one that ends a move,
                // while releases while zoomed do not.
                if (zoom <= 1f) performClick();
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
