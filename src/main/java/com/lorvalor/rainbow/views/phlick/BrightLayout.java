/*
 * A FrameLayout whose only state is a mode flag: after setMode(1) it intercepts every touch event,
 * so its children get none, while in mode 0 touches reach the children as usual.
 * onInterceptTouchEvent reads the flag on each event, so a mode change applies from the next
 * touch.
 */
package com.lorvalor.rainbow.views.phlick;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StyleRes;

public class BrightLayout extends FrameLayout {
    /**
     * Starts at 0, so a new layout passes touches to its children until setMode(1) is called.
     */
    private int _mode;

    public BrightLayout(@NonNull Context context) {
        super(context);
    }

    public BrightLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BrightLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BrightLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touch events are intercepted only in bright mode (1)
        return _mode == 1;
    }

    /**
     * Sets the layout mode: 1 for bright, 0 for regular.
     */
    public void setMode(int mode) {
        // Values other than 0 or 1 throw, so _mode only ever holds one of the two values
        // onInterceptTouchEvent tests.
        if (mode != 1 && mode != 0) {
            //sanity check
            throw new IllegalArgumentException("Unknown mode value. Please use corresponding ArticleLayout's constants");
        }

        _mode = mode;
    }
}
