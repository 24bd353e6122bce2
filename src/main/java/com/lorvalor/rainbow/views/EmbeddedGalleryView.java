/*
 * A frame holding one full-width text button whose label and end icon switch between an open and a
 * closed look. While closed with a positive child count, the count is appended in parentheses.
 * Callers attach the click handler with setOpenClickListener and must call setOpenCloseButton
 * themselves to change state, because a click alone changes nothing here.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Row of an embedded gallery: a button that opens its images inside the article or closes them. */
public class EmbeddedGalleryView extends FrameLayout {

    private final TextView openButton;
    private int childrenCount;
    private boolean isOpen;

    public EmbeddedGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        openButton = new TextView(context);
        openButton.setTextAppearance(context, 2131886729);
        openButton.setGravity(Gravity.CENTER_VERTICAL);
        openButton.setBackgroundResource(2131230854);
        addView(openButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Padding is applied before the first label is set. The same dimension is used for top and
        // bottom, and a second one for both sides.
        resetDimens(context.getResources());
        setOpenCloseButton(false);
    }

    public void resetDimens(Resources res) {
        int touchSize = res.getDimensionPixelSize(2131165327);
        int sidePadding = res.getDimensionPixelSize(2131165326);
        openButton.setPadding(sidePadding, touchSize, sidePadding, touchSize);
    }

    public void setOpenCloseButton(boolean open) {
        isOpen = open;
        Context context = getContext();
        String label = context.getString(open ? 2131820811 : 2131820814);
        // For example, closed with childrenCount 5 shows the closed label followed by " (5)". When
        // open, or with a count of 0 or less, the label is shown alone.
        openButton.setText(open || childrenCount <= 0 ? label : label + " (" + childrenCount + ")");
        openButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, open ? 2131230876 : 2131230919, 0);
    }

    public void setOpenClickListener(OnClickListener listener) {
        openButton.setOnClickListener(listener);
    }

    public void setEmbeddedGalleryChildrenCount(int count) {
        childrenCount = count;
        // Re-renders with the current open state, so a new count shows at once without a toggle.
        setOpenCloseButton(isOpen);
    }
}
