/*
 * A floating action button that swaps its color filter between a normal and a pressed tint while
 * it is touched. Both tints are read once from the SaveTintColorState styleable when the button is
 * built. Touch handling switches between them before passing the event to the base class.
 */
package com.lorvalor.rainbow.views.rainbowviewpager;

import android.content.Context;
import android.content.res.TypedArray;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorvalor.rainbow.R;

public class SelectorFloatingActionButton extends FloatingActionButton {

    public boolean isChecked = false;

    public SelectorFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SelectorFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SelectorFloatingActionButton(Context context) {
        // This constructor skips init, so both tints stay 0 and no starting filter is applied.
        super(context);
    }

    @Override
    public void setRippleColor(int color) {
        super.setRippleColor(color);
    }

    private int mColorTintNormal;
    private int mColorTintPressed;

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SaveTintColorState,
                0, 0);

        try {
            // Index 1 holds the normal tint and index 0 the pressed tint; a missing attribute
            // yields the default 0.
            mColorTintNormal = a.getInteger(1, 0);
        } catch (Exception e) {
            //no color set
        }

        try {
            mColorTintPressed = a.getInteger(0, 0);
        } catch (Exception e) {
            //no color set
        }

        a.recycle();

        setColorFilter(mColorTintNormal);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only DOWN, UP and CANCEL change the tint. Other actions leave the current filter as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setColorFilter(mColorTintPressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setColorFilter(mColorTintNormal);
        }

        // The event still reaches the base class, so its ripple and click handling run and its
        // return value is kept.
        return super.onTouchEvent(event);
    }


}
