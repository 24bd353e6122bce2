/*
 * Draws a soft shadow around each visible row. onDraw, which runs beneath the rows, paints a
 * fading band on the left and right sides and a radial corner piece below each band. onDrawOver,
 * which runs above the rows, paints a band along the bottom edge. Positions follow each child's
 * translation and scale, so the shadow tracks rows that are moved or scaled. One table of colours
 * and gradient stops, with an entry per pixel of shadow width, feeds every gradient, and
 * setShadowWidth rebuilds that table. Working values sit in fields and are overwritten for each
 * child.
 */
package com.lorvalor.rainbow.views.phlick;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

final class SavedListShadowDecorator extends RecyclerView.ItemDecoration {

    /**
     * Declared before colors and positions so that their initialisers build 40-entry tables, which
     * makes the field order matter.
     */
    private int shadowWidth = 40;
    private RadialGradient radialShadow;
    private LinearGradient shadow;
    private int[] colors = getColors();
    private float[] positions = getPositions();
    private int widthShadow;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private Paint shadowPaint;
    private Rect rect;
    private int leftScaled;
    private int rightScaled;
    private int widthView;
    private View child;
    private int diffY;

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int count = parent.getChildCount();

        for (int pos = 0; pos < count; pos++) {
            child = parent.getChildAt(pos);

            // diffY is the negated distance the scaled top edge moves down. pivotY 100 with scaleY
            // 0.9 gives -10, so top - diffY lies 10 pixels below the layout top.
            diffY = (int) ((child.getPivotY() * (1 - child.getScaleY())) * -1);

            bottom = child.getBottom();
            top = child.getTop();
            left = child.getLeft();
            right = child.getRight();

            float translationX = child.getTranslationX();
            float translationY = child.getTranslationY();

            top += translationY;
            bottom += translationY;
            left += translationX;
            right += translationX;

            widthView = right - left;

            // Moves the left edge in by half the width lost to scaling: width 400 at scaleX 0.9
            // moves it in by 20. rightScaled below mirrors this on the right.
            leftScaled = (int) (left + (widthView - widthView * child.getScaleX()) / 2f);

            widthShadow = (int) (shadowWidth * (child.getScaleX()));

            // overlap is about 3% of the scaled height, so a height of 200 gives 200 - 194 = 6
            // pixel rows.
            int overlap = (bottom - top + diffY) - (int) ((bottom - top + diffY) * 0.97f);

            // The gradient runs from the row's edge outward, so the darkest colour sits against
            // the row.
            shadow = new LinearGradient(leftScaled, 0, leftScaled - widthShadow, 0, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint = new Paint();
            shadowPaint.setShader(shadow);
            c.drawRect(leftScaled - widthShadow, top - diffY + overlap, leftScaled, bottom, shadowPaint);

            float shadowStartX = leftScaled - widthShadow;
            float shadowEndX = leftScaled;
            // The top overlap rows are painted one pixel high, with alpha rising from 0 toward 255
            // (0, 42, 85, ... for overlap 6). This makes the side band fade in instead of starting
            // at a hard edge, because the rect drawn above starts below these rows.
            for (int i = 0; i < overlap; i++) {
                shadowPaint.setAlpha((int)((float)i/(float)overlap*255));
                float top = this.top - diffY + i;
                c.drawRect(shadowStartX, top, shadowEndX, top + 1, shadowPaint);
            }
            // Restores full alpha because the same Paint is used for the corner piece.
            shadowPaint.setAlpha(255);

            // A radial gradient centred on the row's bottom corner with radius widthShadow fills
            // the square under the side band, which rounds the shadow's lower corner.
            radialShadow = new RadialGradient(leftScaled, bottom, widthShadow, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(radialShadow);
            c.drawRect(leftScaled - widthShadow, bottom, leftScaled, bottom + widthShadow, shadowPaint);

            rightScaled = (int) (right - (widthView - widthView * child.getScaleX()) / 2f);

            shadow = new LinearGradient(rightScaled, 0, rightScaled + widthShadow, 0, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shadow);
            c.drawRect(rightScaled, top - diffY + overlap, rightScaled + widthShadow, bottom, shadowPaint);

            float shadowStartX2 = rightScaled;
            float shadowEndX2 = rightScaled + widthShadow;
            for (int i = 0; i < overlap; i++) {
                shadowPaint.setAlpha((int)((float)i/(float)overlap*255));
                float top = this.top - diffY + i;
                c.drawRect(shadowStartX2, top, shadowEndX2, top + 1, shadowPaint);
            }
            shadowPaint.setAlpha(255);

            radialShadow = new RadialGradient(rightScaled, bottom, widthShadow, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(radialShadow);
            c.drawRect(rightScaled, bottom, rightScaled + widthShadow, bottom + widthShadow, shadowPaint);

        }
        super.onDraw(c, parent, state);
    }


    private float[] getPositions() {
        // Stops are i/n with n = shadowWidth, so for 40 they run 0, 0.025, ... 0.975, and the
        // gradient clamps beyond the last stop.
        float[] positions = new float[shadowWidth];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = i / (float) positions.length;
        }
        return positions;
    }

    private int[] getColors() {
        int[] colors = new int[shadowWidth];
        for (int i = 0; i < colors.length; i++) {
            // Alpha is 10/(0.5*i*i + 20) of 255. That gives 127 at i 0, 115 at i 2 and 11 at i 20,
            // so the shadow is darkest at the edge and fades quickly.
            colors[i] = Color.argb((int) (10 / (0.5f * i * i + 20) * 0xFF), 0, 0, 0);
        }
        return colors;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int count = parent.getChildCount();

        for (int pos = 0; pos < count; pos++) {
            child = parent.getChildAt(pos);

            bottom = child.getBottom();
            left = child.getLeft();
            right = child.getRight();

            float translationX = child.getTranslationX();
            float translationY = child.getTranslationY();

            bottom += translationY;
            left += translationX;
            right += translationX;

            widthView = right - left;

            leftScaled = (int) (left + (widthView - widthView * child.getScaleX()) / 2f);

            widthShadow = (int) (shadowWidth * (child.getScaleX()));

            rightScaled = (int) (right - (widthView - widthView * child.getScaleX()) / 2f);


            shadowPaint = new Paint();
            // A vertical gradient runs down from the row's bottom across its scaled width. It is
            // drawn over the rows, so a following row does not cover it.
            shadow = new LinearGradient(0, bottom, 0, bottom + widthShadow, colors, positions, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shadow);
            rect = new Rect(leftScaled, bottom, rightScaled, bottom + widthShadow);
            c.drawRect(rect, shadowPaint);

        }

        super.onDrawOver(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves no space of its own, so the shadow draws into whatever space surrounds each
        // row.
        super.getItemOffsets(outRect, view, parent, state);
    }

    public void setShadowWidth(int shadowWidth) {
        // Both tables are rebuilt because their length and values depend on the width.
        // SavedArticlesList calls this before adding the decoration.
        this.shadowWidth = shadowWidth;
        colors = getColors();
        positions = getPositions();
    }
}
