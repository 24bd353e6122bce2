/*
 * Draws a BitmapDrawable's bitmap as a rounded rectangle with a 12-pixel corner radius by painting
 * through a BitmapShader. setImageDrawable builds the shader, setFrame records the drawable's
 * bounds, and onDraw maps those bounds onto the padded content area. Any drawable that is not a
 * bitmap, or has no shader, falls back to ImageView's normal drawing.
 */
package com.lorvalor.network.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

/**
 * A NetworkImageView that draws its bitmap with rounded corners. The bitmap is stretched to fill the view bounds.
 */
public class RoundedNetworkImageView extends NetworkAnimatedImageView {

    private final Paint bitmapPaint = new Paint();
    private RectF viewBounds = new RectF();
    private RectF drawableBounds = new RectF();
    private BitmapShader shader;
    Matrix shaderMatrix = new Matrix();

    public RoundedNetworkImageView(Context context) {
        super(context);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void setImageDrawable(Drawable drawable) {
        Bitmap bm = null;
        if (drawable instanceof BitmapDrawable) {
            bm = ((BitmapDrawable)drawable).getBitmap();
        }
        // CLAMP repeats the edge pixels outside the bitmap; a null shader sends onDraw down the
        // fallback path.
        shader = bm != null ? new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null;
        super.setImageDrawable(drawable);
    }

    @Override protected boolean setFrame(final int l, final int t, final int r, final int b) {
        final boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            viewBounds.set(0, 0, r - l, b - t);
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // These bounds are the source rectangle of the shader mapping in onDraw.
            drawableBounds.set(drawable.getBounds());
        }

        return changed;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override protected void onDraw(final Canvas canvas) {
        final Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable && shader != null) {
            viewBounds.set(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
            // FILL scales each axis on its own, so proportions are not kept. Example: bounds of
            // 200x100 mapped into 100x100 halve x and leave y as it is.
            shaderMatrix.setRectToRect(drawableBounds, viewBounds, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.reset();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setShader(shader);

            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            // In this branch the round rect is drawn at the canvas origin, with no save, clip or
            // translate.
            if (getMatrix() == null && paddingTop == 0 && paddingLeft == 0) {
                // use round corners
                canvas.drawRoundRect(viewBounds, 12, 12, bitmapPaint);
            }
            else {
                // Restoring to this count undoes the clip and translate together.
                int saveCount = canvas.getSaveCount();
                canvas.save();
                // cropToPadding is read only on API 16 and up. The clip adds the scroll offsets
                // because the canvas is in scrolled coordinates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getCropToPadding()) {
                    final int scrollX = getScrollX();
                    final int scrollY = getScrollY();
                    canvas.clipRect(scrollX + paddingLeft, scrollY + paddingTop,
                        scrollX + getRight() - getLeft() - getPaddingRight(),
                        scrollY + getBottom() - getTop() - getPaddingBottom());
                }

                // viewBounds starts at (0, 0), so this moves it inside the left and top padding.
                canvas.translate(paddingLeft, paddingTop);

                // use round corners
                canvas.drawRoundRect(viewBounds, 12, 12, bitmapPaint);

                canvas.restoreToCount(saveCount);
            }
            // Returning skips super.onDraw, so the drawable is not painted a second time under the
            // rounded version.
            return;
        }

        super.onDraw(canvas);
    }

}
