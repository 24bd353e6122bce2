/*
 * Splits one paragraph across two child TextViews: its leading lines go into a narrowed side view
 * and the rest into a full-width view stacked below it. Obstruction geometry and padding are
 * stored by their setters, which then request a layout pass. onMeasure re-runs the split only when
 * the text, side width or indented line count has changed. The split uses a StaticLayout built
 * with the side view's paint and line spacing, so its breaks match what the side view draws. A
 * child with empty text is GONE, so it adds no height and is not placed.
 */
package com.lorvalor.flowout;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A paragraph that flows around an obstruction: its first lines stand in {@link #sideText}
 * beside the obstruction, the rest in {@link #centerText} below it at full width.
 */
public class FlowableTextView extends ViewGroup implements FlowableView {

    public final TextView sideText;
    public final TextView centerText;
    public float lineSpacingAdditional;
    public float lineSpacingMulti = 1.0f;
    private CharSequence text = "";
    private int obstructionRight;
    private int indentance;
    private int linesToIndent;
    private int obstructionPaddingSide;
    /**
     * Inputs of the last split, compared in onMeasure; the -1 values can never equal a real width
     * or line count, so the first measure always splits.
     */
    private CharSequence splitText;
    private int splitWidth = -1;
    private int splitLines = -1;

    public FlowableTextView(Context context, Class<? extends TextView> textViewClass) {
        super(context);
        sideText = createTextView(context, textViewClass);
        centerText = createTextView(context, textViewClass);
        addView(sideText);
        addView(centerText);
    }

    private static TextView createTextView(Context context, Class<? extends TextView> textViewClass) {
        TextView textView;
        try {
            // Needs a public constructor taking only a Context; any reflective failure, including
            // one thrown inside that constructor, falls back to a plain TextView.
            textView = textViewClass.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            textView = new TextView(context);
        }
        // Makes clickable spans respond to touches in both halves of the paragraph.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return textView;
    }

    public void setText(CharSequence text) {
        // Null becomes an empty string so that split() can call length() and subSequence() without
        // checks.
        this.text = text == null ? "" : text;
        requestLayout();
    }

    public CharSequence getText() {
        return text;
    }

    public void setObstructionPaddingSide(int padding) {
        obstructionPaddingSide = padding;
        requestLayout();
    }

    public int getLineHeight() {
        return centerText.getLineHeight();
    }

    @Override
    public void setFlowObstruction(int right, int indentance, int linesToIndent) {
        // Unchanged values return early, so repeated calls with the same geometry start no new
        // layout pass.
        if (right == obstructionRight && indentance == this.indentance && linesToIndent == this.linesToIndent) {
            return;
        }
        this.obstructionRight = right;
        this.indentance = indentance;
        this.linesToIndent = linesToIndent;
        requestLayout();
    }

    @Override
    public void clearFlowObstruction() {
        setFlowObstruction(0, 0, 0);
    }

    private int sideWidth(int width) {
        // Example: inner width 600, indentance 200 and side padding 16 give 384; a negative result
        // is clamped to 0.
        return Math.max(0, width - indentance - obstructionPaddingSide);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int sideWidth = sideWidth(innerWidth);
        // The text is compared by identity, so a new CharSequence with equal content splits again,
        // while a mutable text changed in place does not.
        if (splitText != text || splitWidth != sideWidth || splitLines != linesToIndent) {
            split(sideWidth);
        }
        int height = getPaddingTop() + getPaddingBottom();
        if (sideText.getVisibility() != GONE) {
            // Exact width with unspecified height lets the side view grow to as many lines as it
            // holds.
            sideText.measure(MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += sideText.getMeasuredHeight();
        }
        if (centerText.getVisibility() != GONE) {
            centerText.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += centerText.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

    private void split(int sideWidth) {
        splitText = text;
        splitWidth = sideWidth;
        splitLines = linesToIndent;
        CharSequence side = "";
        CharSequence center = text;
        // If any input is zero or empty, the side part stays empty and the whole text goes below
        // at full width.
        if (linesToIndent > 0 && indentance > 0 && sideWidth > 0 && text.length() > 0) {
            // Subtracts the side view's own total padding so the layout breaks lines at the same
            // width the view will; the minimum of 1 keeps the StaticLayout width positive.
            int layoutWidth = Math.max(1, sideWidth - sideText.getTotalPaddingLeft() - sideText.getTotalPaddingRight());
            StaticLayout layout = new StaticLayout(text, sideText.getPaint(), layoutWidth,
                    Layout.Alignment.ALIGN_NORMAL, lineSpacingMulti, lineSpacingAdditional, false);
            // Example: linesToIndent 3 and a five-line layout split at the end offset of line
            // index 2; a layout of three or fewer lines puts all the text beside the obstruction
            // and leaves the lower part empty.
            int split = layout.getLineCount() <= linesToIndent ? text.length() : layout.getLineEnd(linesToIndent - 1);
            side = text.subSequence(0, split);
            int start = split;
            // Skips the spaces or newline left at the break so the lower part does not start with
            // blank space.
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            center = text.subSequence(start, text.length());
        }
        applyText(sideText, side);
        applyText(centerText, center);
    }

    private void applyText(TextView view, CharSequence value) {
        view.setVisibility(value.length() == 0 ? GONE : VISIBLE);
        // Uses the same spacing values as the StaticLayout in split(), so the side view shows
        // exactly the lines counted there.
        view.setLineSpacing(lineSpacingAdditional, lineSpacingMulti);
        view.setText(value);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        if (sideText.getVisibility() != GONE) {
            // With obstructionRight 0, the side text is shifted right by indentance plus the side
            // padding; otherwise it starts at the left padding, and its narrowed width leaves the
            // gap on the right.
            int left = getPaddingLeft() + (obstructionRight != 0 ? 0 : indentance + obstructionPaddingSide);
            sideText.layout(left, top, left + sideText.getMeasuredWidth(), top + sideText.getMeasuredHeight());
            top += sideText.getMeasuredHeight();
        }
        if (centerText.getVisibility() != GONE) {
            centerText.layout(getPaddingLeft(), top, getPaddingLeft() + centerText.getMeasuredWidth(), top + centerText.getMeasuredHeight());
        }
    }
}
