/*
 * Makes a TextView take part in the selection by turning view-local points into character offsets
 * through its Layout. It marks the chosen range with one reused background span and reports the
 * range's text and the view-local position of an offset. selectionStart and selectionEnd are -1
 * whenever nothing is selected.
 */
package com.lorvalor.rainbow.views.selection;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/** A paragraph whose text the {@link SelectionController} can select in ranges. */
public class SelectableTextView extends TextView implements Selectable {

    /**
     * One span instance is reused, so removeSpan always clears the previous highlight before a new
     * one is set.
     */
    private final BackgroundColorSpan selectionSpan = new BackgroundColorSpan(Color.argb(0x66, 0x33, 0x99, 0xff));
    /**
     * -1 means no selection; getSelectedText_2 checks it before taking a subsequence.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;

    public SelectableTextView(Context context) {
        super(context);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getOffsetForPosition(int x, int y, boolean preventExclusions) {
        Layout layout = getLayout();
        if (layout == null) {
            return -1;
        }
        // Layout coordinates exclude padding, so it is subtracted, and y is clamped so points
        // above the text map to the first line.
        int line = layout.getLineForVertical(Math.max(0, y - getTotalPaddingTop()));
        int offset = layout.getOffsetForHorizontal(line, x - getTotalPaddingLeft());
        // With preventExclusions the offset is clamped into 0..length; otherwise the layout's
        // value is returned as is.
        return preventExclusions ? Math.max(0, Math.min(offset, getText().length())) : offset;
    }

    @Override
    public boolean isInside(int x, int y) {
        // x and y are relative to this view's top-left corner, as the controller computes them.
        return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }

    @Override
    public void selectText(int start, int end) {
        CharSequence text = getText();
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        spannable.removeSpan(selectionSpan);
        // The ends may come in either order and out of range: selectText(7, 3) on a 5-character
        // text gives 3..5, and selectText(0, 0) gives an empty range, which resets both to -1 and
        // removes the highlight.
        selectionStart = Math.max(0, Math.min(start, end));
        selectionEnd = Math.min(text.length(), Math.max(start, end));
        if (selectionStart < selectionEnd) {
            spannable.setSpan(selectionSpan, selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            selectionStart = selectionEnd = -1;
        }
        // Text that was not Spannable is replaced by the spannable copy, so later calls find a
        // Spannable and only need to invalidate.
        if (spannable != text) {
            setText(spannable, BufferType.SPANNABLE);
        } else {
            invalidate();
        }
    }

    @Override
    public CharSequence getSelectedText_2() {
        // Reads the current text with the stored range, which assumes the text has not changed
        // since selectText.
        return selectionStart < 0 ? "" : getText().subSequence(selectionStart, selectionEnd);
    }

    @Override
    public float[] getPositionForOffset(int index, float[] location) {
        Layout layout = getLayout();
        // A caller's array is filled and returned; when there is no layout yet it comes back
        // unchanged.
        if (location == null) {
            location = new float[2];
        }
        if (layout != null) {
            int line = layout.getLineForOffset(index);
            location[0] = layout.getPrimaryHorizontal(index) + getTotalPaddingLeft();
            // y is the bottom of the offset's line and x its horizontal position, both shifted by
            // padding into view coordinates.
            location[1] = layout.getLineBottom(line) + getTotalPaddingTop();
        }
        return location;
    }
}
