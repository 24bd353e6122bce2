/*
 * Date label that can override its text size after a normal measure pass. When a TextResizable and
 * a CanResize are both set and the latter allows it, it asks for a size for the width inside its
 * padding. If that size differs from the current one, it applies it in pixels and measures again.
 * HoroscopeCellView supplies the CanResize, which is true only when fully collapsed, and hands on
 * the shared TextResizable.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class HoroscopeDateTextView extends TextView {

    private CanResize canResize;
    private TextResizable textResizable;

    public HoroscopeDateTextView(Context context) {
        super(context);
    }

    public HoroscopeDateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoroscopeDateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HoroscopeDateTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Taken from the first measure pass; e.g. 200px measured with 8px padding on each side
        // gives 184.
        int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if ((textResizable != null) && (canResize != null) && canResize.canResize()) {
            float newTextSize = textResizable.getSize(availableWidth, this);
            // The second measure runs only when the size actually changed, so a repeated cached
            // size costs one pass.
            if (newTextSize != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public TextResizable getTextResizable() {
        return textResizable;
    }

    public void setTextResizable(final TextResizable textResizable) {
        this.textResizable = textResizable;
    }

    public void setCanResize(final CanResize canResize) {
        this.canResize = canResize;
    }

    /**
     * The returned value is applied as a pixel text size for the given available width.
     */
    public interface TextResizable {
        int getSize(final int width, final TextView textView);
    }

    /**
     * Checked on every measure; false keeps the size set by layout or text appearance.
     */
    public interface CanResize {
        boolean canResize();
    }
}
