/*
 * Lays out a RecyclerView as a fixed vertical stack: headersCount full-width header rows, one
 * full-width main cell, then the sign cells in a two-column grid, all rebuilt from scratch on each
 * full layout pass. Scroll position survives relayout because the top of the first child is read
 * into mOffset before the views are scrapped, and is used as the starting y. Scrolling only shifts
 * the existing children. It is clamped at the top by the first child and at the bottom by the last
 * child plus extraSpaceBottom. onLayoutChildren and ensureBottomBound use the RecyclerView
 * captured in onAttachedToWindow, so both expect the manager to be attached.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom layoutmanager for the [headersCount] + middle cell + 12 signs to be layed out
 */
public class HoroscopeLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Set on attach and cleared on detach; read by onLayoutChildren and ensureBottomBound.
     */
    private RecyclerView recylerView;
    private final int headersCount;
    /**
     * Top of the first child from the last layout, so a relayout keeps the current scroll
     * position.
     */
    private int mOffset;
    /**
     * One-shot request: when true, the next full layout shifts everything so the main cell's top
     * lands at y 0, then the flag clears itself.
     */
    public boolean followMainCell;

    public HoroscopeLayoutManager(int headersCount) {
        this.headersCount = headersCount;
    }

    @Override
    public final void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recylerView = view;
    }

    @Override
    public final void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recylerView = null;
    }

    @Override
    public final RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            // clear everything
            detachAndScrapAttachedViews(recycler);
            return;
        }


        RecyclerView.ItemAnimator itemAnimator = recylerView.getItemAnimator();

        // Relayout is skipped while item animations run, so the views they move are not scrapped
        // and repositioned underneath them.
        if (itemAnimator != null && itemAnimator.isRunning()) {
            return;
        }

        // Pre-layout passes are ignored; only the real layout places views.
        if (state.isPreLayout()) {
            return;
        }

        // Header 0 is child 0, so its decorated top is the current scroll offset, zero or negative
        // after scrolling down.
        View firstChild = getChildAt(0);

        if (firstChild != null)
            mOffset = getDecoratedTop(firstChild);

        detachAndScrapAttachedViews(recycler);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // If a view was immediately removed, it should be recycled rather than scrapped and reused
            if (getPosition(child) == RecyclerView.NO_POSITION) {
                recycler.recycleView(child);
            }
        }

        int width = getWidth();

        int childLeft = 0;
        int childTop = mOffset;

        int i = 0;

        // Headers stack at full width, each starting at the previous one's decorated bottom.
        for (; i < headersCount; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            final int bottom = childTop + getDecoratedMeasuredHeight(view);
            layoutDecorated(view, childLeft, childTop, childLeft + width, bottom);
            childTop = getDecoratedBottom(view);
        }

        // The main cell is adapter position headersCount, full width, directly under the headers.
        View mainCell = recycler.getViewForPosition(i);
        addView(mainCell);
        measureChildWithMargins(mainCell, 0, 0);
        layoutDecorated(mainCell, 0, childTop, width, childTop + getDecoratedMeasuredHeight(mainCell));
        childTop = getDecoratedBottom(mainCell);
        i++;

        // Signs, 2 per row
        int col = 2;
        int row = 2;

        int cellWidth = width / col;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                cellWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // DONT REMOVE THESE LINES - WE NEED TO MEASURE CELL SIZE
        View measuredCell = recycler.getViewForPosition(i);
        addView(measuredCell);
        measureChildWithDecorationsAndMargin(measuredCell, widthSpec, heightSpec);
        int measuredWidth = getDecoratedMeasuredWidth(measuredCell);
        int measuredHeight = getDecoratedMeasuredHeight(measuredCell);
        if (onCellMeasuredCallback != null) {
            // The callback gets the undecorated measured size, unlike measuredWidth and
            // measuredHeight, which include margins and decoration insets.
            onCellMeasuredCallback.onCellMeasuredCallback(measuredCell.getMeasuredWidth(), measuredCell.getMeasuredHeight());
        }
        // The cell is scrapped so the loop below fetches and places the same position again as an
        // ordinary grid cell.
        detachAndScrapView(measuredCell, recycler);

        // Positions headersCount + 1 up to headersCount + 11 are placed, so the adapter must
        // supply at least that many items for getViewForPosition.
        for (; i < (12 + headersCount); i++) {
            View view = recycler.getViewForPosition(i);

            addView(view);
            measureChildWithDecorationsAndMargin(view, widthSpec, heightSpec);

            // With k = i - headersCount - 1, rowNumber is the column (k % 2) and rowOffset the row
            // (k / 2). For headersCount 1, i = 4 gives k 2, so column 0 and row 1: x 0, one
            // measuredHeight below the first grid row.
            int rowNumber = (i - headersCount - 1) % row;
            int firstRowTop = childTop;
            final int rowOffset = (i - headersCount - 1) / col;
            int y = firstRowTop + (rowOffset * measuredHeight);
            int x = (rowNumber * cellWidth);
            layoutDecorated(view, x, y, x + measuredWidth, y + measuredHeight);
        }

        // Child index headersCount is the main cell because the measured cell was removed again;
        // offsetting by minus its top moves it to the top edge.
        if (followMainCell) {
            offsetChildrenVertical(-getDecoratedTop(getChildAt(headersCount)));
        }
        followMainCell = false;
    }

    /**
     * Measures a child so its content plus margins and decoration insets fits the given specs. For
     * example, an EXACTLY 540 width with a 10 px decoration on each side measures the child at
     * exactly 520.
     */
    private void measureChildWithDecorationsAndMargin(View child, int widthSpec, int heightSpec) {
        Rect decorRect = new Rect();
        calculateItemDecorationsForChild(child, decorRect);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        widthSpec = updateSpecWithExtra(widthSpec, lp.leftMargin + decorRect.left,
                lp.rightMargin + decorRect.right);
        heightSpec = updateSpecWithExtra(heightSpec, lp.topMargin + decorRect.top,
                lp.bottomMargin + decorRect.bottom);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * Shrinks an AT_MOST or EXACTLY spec by both insets and keeps its mode. UNSPECIFIED specs have
     * no size to shrink and pass through unchanged, as do specs with zero insets.
     */
    private static int updateSpecWithExtra(int spec, int startInset, int endInset) {
        if (startInset == 0 && endInset == 0) {
            return spec;
        }

        final int mode = View.MeasureSpec.getMode(spec);
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
            return View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.getSize(spec) - startInset - endInset, mode);
        }

        return spec;
    }

    @Override
    public final int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

        // compute the y fix

        int consumedY = 0;


        if (getChildCount() == 0) {
            consumedY = 0;
        } else if (dy < 0) {
            // Scrolling up is clamped so the first child's top never goes below 0: with its top at
            // -30 and dy -50, only -30 is consumed.
            final View topView = getChildAt(0);
            final int topViewTop = getDecoratedTop(topView);
            consumedY = Math.max(topViewTop, dy);
        } else if (dy > 0) {
            // Scrolling down stops when the last child's bottom is extraSpaceBottom above the
            // bottom edge. With height 1000, extra 200 and last bottom 900, maxY is 100, so dy 150
            // consumes 100; a negative maxY is clamped to 0.
            final View bottomView = getChildAt(getChildCount() - 1);
            final int bottomViewBottom = getDecoratedBottom(bottomView);
            int maxY = bottomViewBottom - (getHeight() - extraSpaceBottom);
            consumedY = Math.min(maxY, dy);
            consumedY = Math.max(consumedY, 0);
        }

        offsetChildrenVertical(-consumedY);

        // The returned distance is how far the content actually moved, which may be less than dy.
        return consumedY;
    }

    @Override
    public final boolean canScrollVertically() {
        return true;
    }

    /**
     * Space left free below the last child at the bottom scroll limit.
     */
    public int extraSpaceBottom;

    /**
     * Re-clamps right away so content isn't left scrolled past the new bottom limit.
     */
    public final void setExtraSpaceBottom(int value) {
        this.extraSpaceBottom = value;
        ensureBottomBound();
    }

    private void ensureBottomBound() {
        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        final View lastChild = getChildAt(childCount - 1);
        final int childBottom = getDecoratedBottom(lastChild);
        final int limit = getHeight() - extraSpaceBottom;
        // If the last child ends above the limit, a negative scroll pulls content down. For
        // example, bottom 700 and limit 800 give scrollBy(0, -100), which the top clamp in
        // scrollVerticallyBy may shorten.
        if (childBottom < limit) {
            recylerView.scrollBy(0, childBottom - limit);
        }
    }

    /**
     * Optional listener told the sign cell size on each full layout pass.
     */
    public OnCellMeasuredCallback onCellMeasuredCallback;

    public interface OnCellMeasuredCallback {
        void onCellMeasuredCallback(int width, int height);
    }
}
