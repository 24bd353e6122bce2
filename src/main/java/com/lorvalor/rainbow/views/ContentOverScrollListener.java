package com.lorvalor.rainbow.views;

import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.rainbow.activities.TopBarActivity;

/**
 * Over scroll listener that shows the top bar of a {@link TopBarActivity} when the list is over scrolled.
 */
public final class ContentOverScrollListener implements FlowableListViewLayout.OverScrollListener {

    private final TopBarActivity topbarActivity;

    /**
     * Construct this listener with the TopBarActivity it is within.
     *
     * @param topbar          The {@link TopBarActivity} to show the top bar for.
     */
    public ContentOverScrollListener(final TopBarActivity topbar) {
        topbarActivity = topbar;
    }

    /**
     * A negative value means the list was pulled past its top; zero with clamping means it hit the
     * edge. Without an activity nothing happens.
     */
    @Override
    public void onOverScrolled(final int overscrollY, final boolean clampedY) {
        // Show the top bar on a negative over scroll, or when clamped at zero.
        if (topbarActivity != null && (overscrollY < 0 || (overscrollY == 0 && clampedY))) {
            topbarActivity.showTopBar();
        }
    }
}
