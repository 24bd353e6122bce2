/*
 * When the parent is a PhlickView that is not in full view, draws a fading shadow along the left,
 * right and bottom edges of each visible child, over the children. Each child's corners are mapped
 * through its transform matrix, and the shadow width scales with its scaleY. From the second child
 * on, the side lines start no higher than one pixel below the previous child's bottom.
 */
package com.lorvalor.rainbow.views.phlick;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link RecyclerView.ItemDecoration} that draws Phlick brightArticle item's shadows if it needed.
 */
final class PhlickShadowDecorator extends RecyclerView.ItemDecoration {
    private final Paint shadowPaint;
    int shadowWidth = 40;
    /**
     * Scratch array holding two corner points, reused for every child on every draw.
     */
    private float[] vector = new float[4];

    public PhlickShadowDecorator() {
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(1f);
        shadowPaint.setColor(Color.RED);
    }

    @Override
    public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!(parent instanceof PhlickView)) {
            return;
        }

        PhlickView phlickView = (PhlickView) parent;
        if (phlickView.isFullView()) {
            return;
        }

        int childCount = parent.getChildCount();
        float delta = -1f;

        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            vector[0] = 0f;
            vector[1] = 0f;
            vector[2] = view.getWidth();
            vector[3] = view.getHeight();

            // Maps the top-left and bottom-right corners through the child's matrix so the shadow
            // follows a scaled child; adding getLeft and getTop gives parent coordinates.
            view.getMatrix().mapPoints(vector);
            float left = vector[0] + view.getLeft();
            float top = vector[1] + view.getTop();

            float right = vector[2] + view.getLeft();
            float bottom = vector[3] + view.getTop();

            // A shadowWidth of 40 at scaleY 0.5 gives 20 one-pixel rings.
            int childShadowWidth = (int) (shadowWidth * view.getScaleY());

            if (i != 0) {
                top = Math.max(delta, top);
            }

            for (int j = 1; j <= childShadowWidth; j++) {
                // Alpha falls off with distance: j=1 gives 124, j=10 gives 36, j=40 gives 3.
                int alpha = (int) (10f / (20f + 0.5f * j * j) * 255);
                int color = Color.argb(alpha, 0, 0, 0);

                shadowPaint.setColor(color);

                c.drawLine(left - j, bottom + j, right + j, bottom + j, shadowPaint);
                c.drawLine(left - j, top, left - j, bottom + j - 1, shadowPaint);
                c.drawLine(right + j, top, right + j, bottom + j - 1, shadowPaint);
            }

            // The next child's side lines start one pixel below this child's mapped bottom.
            delta = bottom + 1;
        }

        super.onDrawOver(c, parent, state);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }
}
