/*
 * Extends the AndroidX pull-to-refresh layout so that a registered listener, not the child view,
 * decides whether the content can still scroll up. The refresh gesture only begins when that
 * answer is false. With no listener, the parent's own check is used.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.util.AttributeSet;

/** Pull-to-refresh whose "can the content still scroll up" answer comes from the screen's listener. */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public interface CanChildScrollUpListener {
        boolean canChildScrollUp(boolean respectDollarOnePullUp);
    }

    private CanChildScrollUpListener canChildScrollUpListener;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpListener(CanChildScrollUpListener listener) {
        canChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        // The listener is always asked with true.
        return canChildScrollUpListener != null ? canChildScrollUpListener.canChildScrollUp(true) : super.canChildScrollUp();
    }
}
