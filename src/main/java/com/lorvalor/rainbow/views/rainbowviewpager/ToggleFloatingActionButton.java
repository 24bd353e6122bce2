package com.lorvalor.rainbow.views.rainbowviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ToggleFloatingActionButton extends FloatingActionButton {

    private View.OnClickListener mChildClickListener;
    private int mColorTintNormal;
    private int mColorTintPressed;
    public boolean isChecked;
    View.OnClickListener mOnClickListener;

    public ToggleFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setRippleColor(int color) {
        super.setRippleColor(color);
    }

    public final void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        // The content description is the same string whether checked or not. Only the tint and the
        // icon change.
        setContentDescription(getResources().getString(2131820977));
        setColorFilter(this.isChecked ? this.mColorTintPressed : this.mColorTintNormal);
        setImageResource(this.isChecked ? 2131231012 : 2131231013);
    }

    @Override
    public final void setOnClickListener(View.OnClickListener onClickListener) {
        // The listener is only stored here and never handed to the base class; performClick calls it.
        this.mChildClickListener = onClickListener;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // The pressed tint shows as soon as a touch starts.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setColorFilter(this.mColorTintPressed);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            setColorFilter(this.isChecked ? this.mColorTintPressed : this.mColorTintNormal);
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public final boolean performClick() {
        // Calls the listener given to setOnClickListener. Always returns false.
        this.mChildClickListener.onClick(this);
        return false;
    }
}
