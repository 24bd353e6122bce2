package com.lorvalor.rainbow.views.phlick;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * {@link RecyclerView.ItemDecoration} that applies top item offset for
 * first section view of Phlick section and draw its contents (title)
 */
final class PhlickSectionTopDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint;
    private final float lineWidth;
    private final int backgroundColor;
    private final int textColor;
    private final HashMap<String, Float> widths = new HashMap<>();
    private final int horSpacing;
    final int height;
    private final Matrix matrix = new Matrix();
    private final float[] vertices = new float[4];
    private final Rect clipRect = new Rect();

    /**
     * Initialize decoration with params related to text style and color.
     *
     * @param typeface font family
     * @param textColor text color
     * @param textSize title's text size
     * @param verticalPadding title's top and bottom padding
     * @param horSpacing horizontal spacing
     * @param backgroundColor decorator's background color
     * @param lineWidth line width
     */
    public PhlickSectionTopDecoration(Typeface typeface, int textColor, int textSize, int verticalPadding, int horSpacing, int backgroundColor, float lineWidth) {
        paint = new TextPaint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        this.backgroundColor = backgroundColor;
        this.lineWidth = lineWidth;
        this.textColor = textColor;
        this.horSpacing = horSpacing;

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full text height. For example, padding
        // 10, ascent -30 and descent 8 give 20 + 38 = 58, truncated to int.
        height = (int) (verticalPadding * 2 + fontMetrics.descent - fontMetrics.ascent);
    }

    /**
     * Apply top item offset for first Phlick section view
     * @param outRect {@link Rect} for item changes
     * @param view the related view
     * @param parent parent {@link RecyclerView}
     * @param state current {@link RecyclerView.State}
     */
    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        PhlickViewHolder viewHolder = (PhlickViewHolder)parent.getChildViewHolder(view);
        if(viewHolder.isFirstSectionView()) {
            // Only the first view of a section is pushed down, reserving the band that onDrawOver
            // paints the title into.
            outRect.set(0, height, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Draw title and decorator for first Phlick section view
     * @param c {@link Canvas} for drawing
     * @param parent parent {@link RecyclerView}
     * @param state current {@link RecyclerView.State}
     */
    @Override
    public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int bottom = parent.getHeight();
        final int right = parent.getWidth();

        // The cast throws if this decoration is attached to a RecyclerView other than PhlickView.
        PhlickView phlickView = (PhlickView) parent;
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            PhlickViewHolder viewHolder = (PhlickViewHolder)parent.getChildViewHolder(view);
            if(!viewHolder.isFirstSectionView()) {
                continue;
            }

            int sectionLeft = view.getLeft();
            int sectionTop = view.getTop() - height;
            int sectionRight = view.getRight();
            int sectionBottom = view.getTop();
            int width = sectionRight - sectionLeft;

            // The clip covers the title band in band-local coordinates and reaches up by the
            // sections divider.
            clipRect.set(0, -phlickView.getSectionsDivider(), width, height);
            phlickView.getSectionGeneralScaleMatrix(0.80f, 0f, 0f, sectionLeft, sectionTop, sectionRight, sectionBottom, matrix);

            vertices[0] = clipRect.left;
            vertices[1] = clipRect.top;
            vertices[2] = clipRect.right;
            vertices[3] = clipRect.bottom;
            // Maps the clip corners through the section matrix so the two checks below can cull
            // titles that are transformed out of view.
            matrix.mapPoints(vertices);

            // Skip when the transformed band no longer overlaps the clip.
            if(vertices[0] >= clipRect.right || vertices[2] <= clipRect.left
                    || vertices[1] >= clipRect.bottom || vertices[3] <= clipRect.top) {
                continue;
            }

            // Skip when the transformed band, offset by the section origin, lies wholly outside
            // the parent.
            if(sectionLeft + vertices[0] >= right || sectionLeft + vertices[2] <= 0
                    || sectionTop + vertices[1] >= bottom || sectionTop + vertices[3] <= 0) {
                continue;
            }

            // Restoring to this count keeps the translate, clip and matrix from carrying over to
            // the next title.
            int saveCount = c.save();
            c.translate(sectionLeft, sectionTop);
            c.clipRect(clipRect);
            c.concat(matrix);

            // draw background
            paint.setColor(backgroundColor);
            paint.setStrokeWidth(1f);
            c.drawRect(0, 0, width, height, paint);

            // draw text
            float textBottom = (height - paint.descent() - paint.ascent()) / 2;

            final String section = viewHolder.getSection();
            // Widths are cached per title, since font and size never change after construction.
            // The cache holds one entry for each distinct title seen.
            Float textWidthValue = widths.get(section);
            if (null == textWidthValue) {
                textWidthValue = paint.measureText(section);
                widths.put(section, textWidthValue);
            }

            float textWidth = textWidthValue;
            // Horizontally centered: width 300 and text 100 give a left edge of 100.
            float textLeft = (width - textWidth) / 2;
            paint.setColor(viewHolder.getSectionColor());
            c.drawText(section, 0, section.length(), textLeft, textBottom, paint);

            c.restoreToCount(saveCount);
        }
    }
}
