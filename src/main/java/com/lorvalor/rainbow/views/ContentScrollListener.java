/*
 * Moves the activity's top bar along with the list. Each scroll callback measures how far the
 * first visible child moved since the last callback and passes that distance to translateTopBar.
 * When scrolling stops, the bar is asked to settle. When a different child becomes first, that
 * callback only takes it as the new anchor, so no jump comes from comparing the tops of two
 * different views.
 */
package com.lorvalor.rainbow.views;

import android.view.View;

import com.lorvalor.flowout.RecycleDataViewGroup;
import com.lorvalor.rainbow.activities.TopBarActivity;

public class ContentScrollListener implements RecycleDataViewGroup.OnScrollListener {
    private final TopBarActivity topBarActivity;
    private View scrollAnchorView;
    private int scrollY;

    public ContentScrollListener(TopBarActivity topBarActivity) {
        this.topBarActivity = topBarActivity;
    }

    @Override
    public void onScrollStateChanged(RecycleDataViewGroup view, int scrollState) {
        if (topBarActivity != null) {
            // 0: scrolling has stopped
            if (scrollState == 0) {
                topBarActivity.animateTopBarToFit();
            }
        }
    }

    @Override
    public void onScroll(RecycleDataViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        trackScrollDy(view);
    }

    private void trackScrollDy(RecycleDataViewGroup list) {
        if (topBarActivity != null) {
            // track the scroll offset for action bar auto show hide
            View view = list.getChildAt(0);
            if (view != null) {

                if (null != scrollAnchorView && scrollAnchorView == view) {
                    // The value is positive when the content moves up: a top going from -10 to -25
                    // gives dy 15.
                    int dy = scrollY - view.getTop();
                    topBarActivity.translateTopBar(dy);
                } else {
                    scrollAnchorView = view;
                }

                scrollY = view.getTop();
            }
        }
    }

}
