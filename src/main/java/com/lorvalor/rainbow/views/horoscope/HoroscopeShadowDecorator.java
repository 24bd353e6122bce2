/*
 * Draws soft black shadows along the left, right and bottom edges of each RecyclerView child, with
 * rounded quarter-circle corners at its two bottom corners, and defers to HoroscopeSpaceDecoration
 * through super calls. Children are split by horizontal scale. Unscaled ones get their shadows in
 * onDraw, beneath the item content; children with scaleX below 1 get theirs in onDrawOver, above
 * it. Each shadow is drawn through the child's translation and scale so it follows animated views.
 * The gradient's look comes from colors and positions, built from shadowWidth when the decorator
 * is created.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Field initializers run in order, so colors and positions are built from the initial shadowWidth
 * of 40 and hold 40 entries each. Assigning shadowWidth later does not rebuild them, and the two
 * arrays must keep equal lengths for the gradients.
 */
public final class HoroscopeShadowDecorator extends HoroscopeSpaceDecoration {
    /**
     * Default shadow width for decorator.
     */
    public int shadowWidth = 40;

    /**
     * Default colors for decorator.
     */
    public int[] colors = getColors();

    /**
     * Default positions for decorator.
     */
    public float[] positions = getPositions();

    /**
     * Rectangle of shadow for every cell.
     */
    private final Rect rect = new Rect();

    /**
     * Paint to draw shadows.
     */
    private Paint shadowPaint;

    public HoroscopeShadowDecorator(int vImg, int hImg) {
        super(vImg, hImg);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state) {
        // Unscaled children's shadows are drawn first, under the content, before the base
        // decoration draws.
        drawShadow(canvas, recyclerView, state, false);
        super.onDraw(canvas, recyclerView, state);
    }

    @Override
    public final void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state) {
        // Shadows of children scaled below 1 are drawn after the content, on top of it.
        drawShadow(canvas, recyclerView, state, true);
        super.onDrawOver(canvas, recyclerView, state);
    }

    /**
     * Draw shadows for the views that are scaled down (over the content) or not (under the content).
     *
     * @param canvas       Canvas to draw
     * @param recyclerView RecyclerView to draw
     * @param state        State of RecyclerView
     * @param willBeScaled true to draw the shadows of scaled down views, false for the others
     */
    private void drawShadow(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state, boolean willBeScaled) {
        // The paint is created once and reused; each edge swaps in its own shader.
        if (shadowPaint == null)
            shadowPaint = new Paint();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Each child is handled in exactly one of the two passes, chosen by scaleX alone.
            if ((child.getScaleX() < 1f && !willBeScaled) || (child.getScaleX() >= 1f && willBeScaled))
                continue;
            int left = child.getLeft();
            int right = child.getRight();
            int top = child.getTop();
            int bottom = child.getBottom();

            int save = canvas.save();
            getItemOffsets(rect, child, recyclerView, state);
            // Translating and then scaling around the child's left and top maps the layout
            // coordinates used below onto where the child is actually drawn.
            canvas.translate(child.getTranslationX(), child.getTranslationY());
            canvas.scale(child.getScaleX(), child.getScaleY(), child.getLeft(), child.getTop());

            // The top 3% of each side shadow fades in rather than starting at full strength: for a
            // 200 px tall child, lengthVertical is 194 and offset 6.
            int lengthVertical = (int) ((bottom - top) * 0.97f);
            int offset = (bottom - top) - lengthVertical;

            // Draw the left shadow
            Shader shader = new LinearGradient(left, 0, left - shadowWidth, 0, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shader);
            // The solid part of the left strip runs from top + offset to bottom; its gradient
            // starts at the child's edge and runs outward, strongest next to the child.
            canvas.drawRect(left - shadowWidth, top + offset, left, bottom, shadowPaint);
            float left1 = left - shadowWidth;
            float top1 = top;
            float right1 = left;
            // One-pixel rows cover the first offset pixels with paint alpha rising toward 255.
            // With offset 6 the rows get 0, 42, 85, 127, 170 and 212, applied on top of the shader
            // colors.
            for (int j = 0; j < offset; j++) {
                shadowPaint.setAlpha((int) ((float) j / (float) offset * 255.0f));
                canvas.drawRect(left1, top1 + (float) j, right1, top1 + 1.0f + (float) j, shadowPaint);
            }
            // Alpha is reset so the corner and the later strips draw at full shader strength.
            shadowPaint.setAlpha(255);
            shader = new RadialGradient(left, bottom, shadowWidth, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shader);
            // The corner radius is 4% short of shadowWidth, 38.4 px for 40.
            float rb = 0.96f * shadowWidth;
            // A sweep from 90 to 180 degrees is the bottom-left quarter circle, centred on the
            // child's bottom-left corner.
            canvas.drawArc(new RectF(left - rb, bottom - rb, left + rb, bottom + rb), 90, 90, true, shadowPaint);

            // Draw the right shadow
            shader = new LinearGradient(right, 0, right + shadowWidth, 0, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shader);
            canvas.drawRect(right, top + offset, right + shadowWidth, bottom, shadowPaint);
            left1 = right;
            top1 = top;
            right1 = right + shadowWidth;
            for (int j = 0; j < offset; j++) {
                shadowPaint.setAlpha((int) ((float) j / (float) offset * 255.0f));
                canvas.drawRect(left1, top1 + (float) j, right1, top1 + 1.0f + (float) j, shadowPaint);
            }
            shadowPaint.setAlpha(255);
            shader = new RadialGradient(right, bottom, shadowWidth, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shader);
            // A sweep from 0 to 90 degrees is the bottom-right quarter, centred on the child's
            // bottom-right corner.
            canvas.drawArc(new RectF(right - rb, bottom - rb, right + rb, bottom + rb), 0, 90, true, shadowPaint);

            // Draw the bottom shadow
            shader = new LinearGradient(0, bottom, 0, bottom + shadowWidth, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shader);
            // The bottom strip spans only the child's width; the corner arcs fill its two ends.
            rect.set(left, bottom, right, bottom + shadowWidth);
            canvas.drawRect(rect, shadowPaint);

            // Cleanup
            canvas.restoreToCount(save);
        }
    }

    /**
     * Get default positions of shadow.
     *
     * @return default positions of shadow
     */
    public final float[] getPositions() {
        // Evenly spaced gradient stops i / n, from 0 up to (n - 1) / n, one per color.
        float[] pos = new float[shadowWidth];
        for (int i = 0; i < pos.length; i++) {
            pos[i] = (float) i / (float) pos.length;
        }
        return pos;
    }

    /**
     * Get default colors of shadow.
     *
     * @return default colors of shadow
     */
    public final int[] getColors() {
        int[] colors = new int[shadowWidth];
        for (int i = 0; i < colors.length; i++) {
            // Black with alpha 10 / (20 + i²/2) * 255, falling quickly away from the edge: i = 0
            // gives 127, i = 10 gives 36, i = 39 gives 3.
            colors[i] = Color.argb((int) (10.0f / (20.0f + (i * i) * 0.5f) * 255.0f), 0, 0, 0);
        }
        return colors;
    }
}
