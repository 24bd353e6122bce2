package com.lorvalor.rainbow.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/** Indents a quoted paragraph and draws a coloured bar along its leading edge. */
public class BlockquoteSpan implements LeadingMarginSpan {

    /**
     * Used only for the bar; text colour is left to the paint.
     */
    private final int color;
    private final float gapFactor;
    private final float thickness;

    public BlockquoteSpan(int color, float gapFactor, float thickness) {
        this.color = color;
        this.gapFactor = gapFactor;
        this.thickness = thickness;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The margin is the bar plus a gap of 2 × thickness × gapFactor, truncated to int and the
        // same for every line; e.g. thickness 4 and gapFactor 1.5 give 4 + 12 = 16 px.
        return (int) (thickness + thickness * 2 * gapFactor);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // The paint is shared with the text, so its style and colour are saved here and restored
        // after the bar is drawn.
        Paint.Style style = p.getStyle();
        int oldColor = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        // For dir 1 the bar spans x to x + thickness; for dir -1 (right-to-left) its far edge is
        // at x - thickness.
        c.drawRect(x, top, x + dir * thickness, bottom, p);
        p.setStyle(style);
        p.setColor(oldColor);
    }
}
