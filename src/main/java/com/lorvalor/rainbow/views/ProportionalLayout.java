package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lorvalor.rainbow.R;

/**
 * Sizes itself so that width / height equals the aspect ratio, with the height optionally capped.
 * For example, ratio 1.5 and height 300 give width 450. The context-only constructor keeps ratio
 * 1.0.
 */
public class ProportionalLayout extends FrameLayout
{

    private float _aspectRatio= 1.0f;
    private int _maxHeight = Integer.MAX_VALUE;

    public ProportionalLayout(Context context)
    {
        super(context);
    }

    public ProportionalLayout(Context context, AttributeSet attrs)
    {
        this(context,attrs,0);
    }

    public ProportionalLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProportionalLayout);
        try
        {
            // Reads index 0 of the ProportionalLayout styleable. The default -1 turns the ratio
            // off, so onMeasure measures normally.
            _aspectRatio = array.getFloat(0, -1);
        }
        finally
        {
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // If no ratio, then measure as normal.
        if(_aspectRatio <= 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // If both measure modes are exact then we can ignore the ratio and measure as normal
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Use the exact height, or the given height capped at the max height.
        int allowedHeight = heightMode == MeasureSpec.EXACTLY ? heightSize : Math.min(heightSize, _maxHeight);

        // If we have no height, then use width as a starting point, otherwise derive it from the ratio
        int proposedWidth;
        // A height size of 0, common with UNSPECIFIED, gives no height to derive from, so the
        // width is the only guide.
        if(heightSize == 0)
            proposedWidth = widthSize;
        else {
            proposedWidth = Math.round(allowedHeight * _aspectRatio);
        }

        // Set the width correctly if width is exactly as given
        // or constrained
        if(widthMode == MeasureSpec.EXACTLY) {
            proposedWidth = widthSize;
        }
        // or capped when it is at most the given width
        else if(widthMode == MeasureSpec.AT_MOST) {
            proposedWidth = Math.min(proposedWidth, widthSize);
        }

        // The height matching the width at the ratio, before the min/max size check
        int ratioHeight = Math.round(proposedWidth / _aspectRatio);
        int proposedHeight = heightSize;

        // If the height wasn't fixed, clamp it and shrink the width if the height got smaller
        if(heightMode != MeasureSpec.EXACTLY)
        {
            proposedHeight = Math.min(ratioHeight, _maxHeight);
            proposedHeight = heightMode == MeasureSpec.AT_MOST ? Math.min(proposedHeight, heightSize) : proposedHeight;
            // Example: width 400, ratio 1.0, max height 300. ratioHeight is 400, the height is
            // clamped to 300, and the width shrinks to 300 to keep the ratio.
            if(proposedHeight < ratioHeight)
            {
                proposedWidth = Math.round(proposedHeight * _aspectRatio);
                proposedWidth = widthMode == MeasureSpec.AT_MOST ? Math.min(proposedWidth, widthSize) : proposedWidth;
            }
        }

        // Set them right
        super.onMeasure(MeasureSpec.makeMeasureSpec(proposedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(proposedHeight, MeasureSpec.EXACTLY));
    }

    public float getAspectRatio()
    {
        return _aspectRatio;
    }

    public void setAspectRatio(float aspectRatio)
    {
        _aspectRatio = aspectRatio;
    }

    public void setMaxHeight(int maxHeight)
    {
        _maxHeight = maxHeight;
    }
}
