package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lorvalor.rainbow.R;

/**
 * Custom {@link LinearLayout} that applies a constant translateY offset on top of the regular translationY, so both
 * can be set independently.
 */
public class DoubleTranslateYLayout extends LinearLayout {

    /**
     * Invariant: the rendered translationY is always translationYOffset + translationYMain.
     */
    private float translationYOffset = 0;
    private float translationYMain = 0;

    /**
     * @param context      The {@link Context} that the View is working in.
     * @param attrs        The {@link AttributeSet} the view is based on.
     * @param defStyleAttr Theme style.
     */
    public DoubleTranslateYLayout(final Context context,
                                  final AttributeSet attrs,
                                  final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // The offset comes from XML in pixels, default 0.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DoubleTranslateYLayout, defStyleAttr, 0);
            // Index 0: the translateY offset.
            setTranslationYOffset(a.getDimensionPixelOffset(0, 0));
            a.recycle();
        }
    }

    /**
     * @param context The {@link Context} that the View is working in.
     */
    public DoubleTranslateYLayout(final Context context) {
        this(context, null);
    }

    /**
     * @param context The {@link Context} that the View is working in.
     * @param attrs   The {@link AttributeSet} the view is based on.
     */
    public DoubleTranslateYLayout(final Context context,
                                  final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the main part is replaced; the offset stays applied. Example: offset 10,
     * setTranslationY(5) renders at 15.
     */
    @Override
    public void setTranslationY(final float translationY) {
        super.setTranslationY(translationYOffset + translationY);
        translationYMain = translationY;
    }

    /**
     * Returns the main part, not the rendered value, so animations reading translationY never
     * accumulate the offset. In the example above this returns 5.
     */
    @Override
    public float getTranslationY() {
        return translationYMain;
    }

    /**
     * @return The offset property by which this view will be translated.
     */
    public float getTranslationYOffset() {
        return translationYOffset;
    }

    /**
     * Sets the property that translates this view by a constant amount.
     *
     * @param offset The amount to offset the view by in Y.
     */
    public void setTranslationYOffset(final float offset) {
        // Reapplies the current main translation so that changing the offset never loses it.
        translationYOffset = offset;
        super.setTranslationY(translationYMain + offset);
    }
}
