/*
 * Draws a coloured box behind each laid-out line of text and can also draw a bar under each line,
 * painting both before the normal text so the text sits on top. Setters switch each effect on. The
 * color padding widens the box sideways and is folded into the real view padding by the setPadding
 * override, which also adds extra bottom space on older platforms when the line spacing multiplier
 * is below 1. The caller's own padding values are stored separately, so padding, text size and
 * line spacing changes can reapply the total without adding the color padding twice.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LineColoredTextView extends TextView {

    private int lineColor;
    private int underLineColor;
    private int underLineHeight = 0;
    private boolean coloredLine = false;
    private boolean underLinedText = false;
    private int leftColorPadding = 0;
    private int rightColorPadding = 0;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private int leftPadding = 0;
    private int topPadding = 0;
    private int rightPadding = 0;
    private int bottomPadding = 0;
    private final RectF rect = new RectF();
    /**
     * Reused by both effects within one draw; its colour is set before each loop.
     */
    private final Paint paint = new Paint();

    public LineColoredTextView(Context context) {
        super(context);
    }

    public LineColoredTextView(Context context, AttributeSet att) {
        super(context, att);

    }

    public LineColoredTextView(Context context, AttributeSet att, int defStyle) {
        super(context, att, defStyle);

    }

    public LineColoredTextView(Context context, AttributeSet att, int defStyle, int defStyleSuper) {
        super(context, att, defStyle, defStyleSuper);
    }

    @Override
    public void draw(Canvas canvas) {
        Layout layout = getLayout();

        TextPaint textPaint = getPaint();

        if(layout != null){
            if(coloredLine == true){
                int lineCount = layout.getLineCount();
                paint.setColor(lineColor);

                for (int i = 0; i < lineCount; i++) {
                    rect.left = layout.getLineLeft(i) - leftColorPadding;
                    rect.right = layout.getLineRight(i) + rightColorPadding;
                    int baseline = layout.getLineBaseline(i);
                    // Box top and bottom follow the font's ascent and descent around the baseline;
                    // with baseline 40, ascent -30, descent 8 and no layout padding, the box spans
                    // 10 to 48.
                    rect.top = baseline + textPaint.ascent() + layout.getTopPadding();
                    rect.bottom = baseline + textPaint.descent() - layout.getBottomPadding();
                    int count = canvas.save();
                    // Layout coordinates start at the content area, so the canvas is shifted by
                    // the view padding; save and restore keep the shifts from adding up across
                    // lines.
                    canvas.translate(getPaddingLeft(), getPaddingTop());
                    canvas.drawRect(rect, paint);
                    canvas.restoreToCount(count);
                }
            }

            if(underLinedText){
                int lineCount = layout.getLineCount();
                paint.setColor(underLineColor);

                for (int i = 0; i < lineCount; i++) {
                    rect.left = layout.getLineLeft(i);
                    rect.right = layout.getLineRight(i);
                    int baseline = layout.getLineBaseline(i);
                    // The bar ends halfway into the descent; with baseline 40, descent 8 and
                    // height 4 it runs from 40 to 44.
                    rect.bottom = baseline + textPaint.descent()/2 - layout.getBottomPadding();
                    rect.top = rect.bottom - underLineHeight ;
                    int count = canvas.save();
                    canvas.translate(getPaddingLeft(), getPaddingTop());
                    canvas.drawRect(rect, paint);
                    canvas.restoreToCount(count);
                }
            }
        }

        // Calling the parent last paints the text over the boxes and bars.
        super.draw(canvas);
    }

    public void setLineColor(int color){
        this.lineColor = color;
        // Switches the box effect on; it stays on for the life of the view.
        coloredLine = true;
    }

    public final void setUnderLine(int height, int color){
        underLinedText = true;
        this.underLineHeight = height;
        this.underLineColor = color;
    }

    public void setLeftColorPadding(int padding){
        this.leftColorPadding = padding;

        // Reapplies the stored caller padding so the new color padding is added on top of it.
        setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    public void setRightColorPadding(int padding){
        this.rightColorPadding = padding;
        setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Only the sum goes to the parent, while the fields keep the caller's values; with left 10
        // and color padding 5 the view pads 15, and changing the color padding to 8 later gives
        // 18, not 23.
        super.setPadding(left + leftColorPadding,
                top,
                right + rightColorPadding,
                bottom + getAdditionalPaddingForSpacingMultiplier());
        this.leftPadding = left;
        this.topPadding = top;
        this.rightPadding = right;
        this.bottomPadding = bottom;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // the extra bottom padding depends on the text size, so reapply it
        setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    private int getAdditionalPaddingForSpacingMultiplier() {
        // Extra bottom space is added only on API 19 and below and only when the multiplier is
        // under 1; a font metrics height of 20, multiplier 0.5 and extra 2 give 12 pixels.
        if (Build.VERSION.SDK_INT <= 19) {
            TextPaint textPaint = getPaint();
            if (null == textPaint) {
                // A fallback paint covers the case where getPaint returns null.
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            }
            if (lineSpacingMultiplier < 1.0f) {
                float textHeight = textPaint.getFontMetricsInt(null)
                        * (1.0f - lineSpacingMultiplier);
                return (int) (textHeight + lineSpacingExtra);
            }
        }
        return 0;
    }

    @Override
    public void setLineSpacing(float extra, float multiplier) {
        super.setLineSpacing(extra, multiplier);
        this.lineSpacingExtra = extra;
        // The stored values feed the getters below and the padding calculation, and the padding is
        // recomputed right away.
        this.lineSpacingMultiplier = multiplier;
        setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    @Override
    public float getLineSpacingMultiplier() {
        return lineSpacingMultiplier;
    }

    @Override
    public float getLineSpacingExtra() {
        return lineSpacingExtra;
    }
}
