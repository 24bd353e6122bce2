package com.lorvalor.rainbow.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An implementation of {@link LinearLayoutManager} that overrides smoothScrollToPosition so that, depending on the
 * anchor, scrolling to an item aligns it to the left or top instead of barely scrolling till the item is visible.
 */

public class CustomScrollLinearLayoutManager extends LinearLayoutManager {
    /**
     * Package-private and read each time a scroll distance is computed, so a change applies to the
     * next calculation, even during a running scroll. NORMAL keeps the stock LinearSmoothScroller
     * behaviour.
     */
    int smoothScrollAnchor = SmoothScrollAnchor.NORMAL;

    public CustomScrollLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Plain int constants, compared with == against smoothScrollAnchor.
     */
    public static final class SmoothScrollAnchor {
        public static final int LEFT = 1;
        public static final int TOP = 2;
        public static final int NORMAL = 3;
    }


    /**
     * Starts a {@link CustomLinearSmoothScroller} towards the given position, so that the overridden
     * calculateDxToMakeVisible / calculateDyToMakeVisible are used.
     */
    @Override
    public final void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The scroller is a non-static inner class, so it sees this manager's current anchor; the
        // direction vector comes from the manager.
        RecyclerView.SmoothScroller smoothScroller = new CustomLinearSmoothScroller(recyclerView.getContext()) {
            // Delegates the scroll direction to the layout manager.
            @Override
            public final PointF computeScrollVectorForPosition(int targetPosition) {
                return CustomScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        smoothScroller.setTargetPosition(position);
        // Failures when starting the scroll are logged and swallowed; the list then just does not
        // move.
        try {
            startSmoothScroll(smoothScroller);
        } catch (Exception ex) {
            Log.e("CustScrolLayoutManager", ex.getMessage());
        }
    }

    /**
     * Inner, not static, so it can read smoothScrollAnchor of the enclosing layout manager.
     */
    public abstract class CustomLinearSmoothScroller extends LinearSmoothScroller {
        public CustomLinearSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Calculates the horizontal scroll amount; with the LEFT anchor the view is aligned to the left padding.
         */
        @Override
        public final int calculateDxToMakeVisible(View view, int snapPreference) {
            if (smoothScrollAnchor == SmoothScrollAnchor.LEFT) {
                final RecyclerView.LayoutManager lm = getLayoutManager();
                if (!lm.canScrollHorizontally()) {
                    return 0;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                // Margins are included so the item's outer margin edge, not its content, lines up
                // with the padding.
                final int left = lm.getDecoratedLeft(view) - params.leftMargin;
                final int right = lm.getDecoratedRight(view) + params.rightMargin;

                final int start = lm.getPaddingLeft();
                // The target box is exactly as wide as the item, starting at the left padding, so
                // the result is always start minus left. Example: paddingLeft 16, item left edge
                // at 200 gives dx = -184.
                final int end = start + (right - left);

                return calculateDtToFit(left, right, start, end, SNAP_TO_START);
            }
            return super.calculateDxToMakeVisible(view, snapPreference);
        }

        @Override
        public final int calculateDyToMakeVisible(View view, int snapPreference) {
            if (smoothScrollAnchor == SmoothScrollAnchor.TOP){
                final RecyclerView.LayoutManager lm = getLayoutManager();
                if (!lm.canScrollVertically()) {
                    return 0;
                }
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                final int top = lm.getDecoratedTop(view) - params.topMargin;
                final int bottom = lm.getDecoratedBottom(view) + params.bottomMargin;
                final int start = lm.getPaddingTop();
                final int end = start + (bottom - top);

                // The caller's snap preference is passed, but because the box equals the item
                // height every preference yields top minus start, so the item is still aligned to
                // the top padding.
                return calculateDtToFit(top, bottom, start, end, snapPreference);
            }

            return super.calculateDyToMakeVisible(view, snapPreference);

        }

    }
}
