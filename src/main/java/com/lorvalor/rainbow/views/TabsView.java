/*
 * Lays out one equal-width TextView per title in a horizontal row. After the children are drawn,
 * it paints a 3dp bar along the bottom under the tab at tabPosition. A click reports the tab's
 * title and index to the listener, which is read at click time, so it can be set before or after
 * setTitles. A fractional value passed to setTabPosition places the bar between two tabs.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/** A row of equal tabs with a line under the current one; the line follows a fractional tab position while paging. */
public class TabsView extends LinearLayout {

    public interface OnTabClickListener {
        void onTabClicked(String title, int position);
    }

    private final Paint linePaint = new Paint();
    private final int lineHeight;
    private float tabPosition;
    private OnTabClickListener onTabClickListener;

    public TabsView(Context context) {
        this(context, null);
    }

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        // The bar thickness is 3dp converted to pixels, for example 9 at a density of 3.0, with
        // the cast truncating any fraction.
        lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    public void setTitles(ArrayList<String> titles) {
        removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            final String title = titles.get(i);
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(title);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(v -> {
                if (onTabClickListener != null) onTabClickListener.onTabClicked(title, position);
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        invalidate();
    }

    /** @param colorRes a colour resource */
    public void setLineColor(int colorRes) {
        // Until this is called, the bar uses Paint's default black.
        linePaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        onTabClickListener = listener;
    }

    public void setTabPosition(float position) {
        tabPosition = position;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the bar is painted over the bottom edge of the tab labels.
        super.dispatchDraw(canvas);
        int count = getChildCount();
        if (count == 0) return;
        float tabWidth = getWidth() / (float) count;
        // The position is clamped to the range 0 to count-1. For example, width 900 with 3 tabs
        // gives tabWidth 300, and tabPosition 1.5 draws the bar from 450 to 750. A position of
        // -0.4 pins the bar to the first tab.
        float left = tabWidth * Math.max(0, Math.min(tabPosition, count - 1));
        canvas.drawRect(left, getHeight() - lineHeight, left + tabWidth, getHeight(), linePaint);
    }
}
