package com.lorvalor.rainbow.views.rainbowviewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorvalor.rainbow.R;

public final class ToggleFloatingActionButton extends FloatingActionButton {

    private View.OnClickListener mChildClickListener;
    private int mColorTintNormal;
    private int mColorTintPressed;
    public boolean isChecked;
    View.OnClickListener mOnClickListener;

    public ToggleFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same tint attributes as SelectorFloatingActionButton; a missing value falls back to 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SaveTintColorState, 0, 0);
        mColorTintNormal = a.getColor(R.styleable.SaveTintColorState_colorTintNormal, 0);
        mColorTintPressed = a.getColor(R.styleable.SaveTintColorState_colorPressedTint, 0);
        a.recycle();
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
