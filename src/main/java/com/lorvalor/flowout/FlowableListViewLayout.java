/*
 * Lays out adapter rows in content coordinates, where row 0 starts at 0, and shows them through
 * scrollY and the top padding. addRow places each row from the flow state recorded after the row
 * before it. A float does not advance the cursor, so the FlowableView rows after it start beside
 * it and get told the float's side, width and line count. layoutChildren rebuilds from
 * mFirstPosition on each layout pass, keeping the current views when the data is unchanged and
 * recycling them otherwise. scrollContentBy shifts the rows, fill adds and drops rows at both
 * edges, and fillAndClamp holds scrollY between 0 and the end of the content.
 */
package com.lorvalor.flowout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * List of rows from a {@link FlowableListAdapter}. Rows whose float type is not 0 float at the
 * left (negative) or right (positive) edge with the width the adapter gives, and the
 * {@link FlowableView} rows after them flow their text beside the float until it ends.
 */
public class FlowableListViewLayout extends RecycleDataViewGroup {

    /**
     * Called from fillAndClamp after a clamp, with its last correction in pixels: negative at the
     * top, positive at the end. clampedY is true on every call from this class.
     */
    public interface OverScrollListener {
        void onOverScrolled(int overscrollY, boolean clampedY);
    }

    public static class LayoutParams extends RecycleDataViewGroup.LayoutParams {
        /**
         * Rewritten from the adapter on every obtainView, so a reused view never keeps another
         * row's value.
         */
        public int floatType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Flow state after a position: next row top, float bottom, float side and float width. */
    private static final int CURSOR = 0, FLOAT_BOTTOM = 1, FLOAT_SIDE = 2, FLOAT_WIDTH = 3;

    private FlowableListAdapter adapter;
    private OverScrollListener overScrollListener;
    /**
     * Extra space after the last row's content, added to the end that fillAndClamp scrolls to.
     */
    private int scrollableContentBottomPadding;
    /** Content offset of the top of the viewport; row 0 starts at content offset 0. */
    private int scrollY;
    /**
     * Set by the observer and by scrollToTop. layoutChildren reads it to keep or recycle the
     * current views, then clears it after dropping the cached flow state.
     */
    private boolean dataChanged;
    /**
     * Maps each position to {CURSOR, FLOAT_BOTTOM, FLOAT_SIDE, FLOAT_WIDTH} in content pixels.
     * Entries stay for every position laid out since the last data change or adapter switch, not
     * only visible ones, so rows scrolled back into view get the same geometry.
     */
    private final SparseArray<int[]> stateAfter = new SparseArray<>();
    /**
     * Content top of each laid-out row. It is read only after a data change, to keep the first
     * visible row at its old content top.
     */
    private final SparseArray<int[]> rowTops = new SparseArray<>();
    /**
     * One-element out buffer that addRow reuses for obtainView's scrap flag, so no array is made
     * per row.
     */
    private final boolean[] isScrap = new boolean[1];
    /**
     * Views kept from the previous layout, keyed by position and detached. addRow takes them back,
     * and dropActive recycles whatever is left.
     */
    private final SparseArray<View> active = new SparseArray<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only marks the change; the rows are rebuilt in the next layoutChildren.
            // onInvalidated is handled the same way.
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public FlowableListViewLayout(Context context) {
        this(context, null);
    }

    public FlowableListViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowableListViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Moves the observer to the new adapter and discards all views, scrap and cached geometry. It
     * then starts again at position 0 with scrollY 0; dataChanged stays as it is, because no view
     * remains to keep.
     */
    public void setAdapter(FlowableListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        removeAllViewsInLayout();
        clearScrap();
        stateAfter.clear();
        rowTops.clear();
        if (mFirstPosition == 0 && scrollY == 0) {
            requestLayout();
            return;
        }
        mFirstPosition = 0;
        scrollY = 0;
        requestLayout();
    }

    public FlowableListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public int getItemCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setOverScrollListener(OverScrollListener listener) {
        overScrollListener = listener;
    }

    public int getScrollableContentBottomPadding() {
        return scrollableContentBottomPadding;
    }

    public void setScrollableContentBottomPadding(int padding) {
        scrollableContentBottomPadding = padding;
        requestLayout();
    }

    public void setFastScrollEnabled(boolean enabled) {
        setVerticalScrollBarEnabled(enabled);
    }

    public void scrollToTop() {
        // Cancels any pending position scroll so it cannot move the list after the jump.
        if (mPositionScroller != null) {
            removeCallbacks(mPositionScroller);
        }
        if (mFirstPosition == 0 && scrollY == 0) {
            return;
        }
        mFirstPosition = 0;
        scrollY = 0;
        // The rows on screen belong to other positions now, so none is kept as it is.
        dataChanged = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST and EXACTLY both give the spec size, so a wrap_content list fills the space
        // offered. Rows are measured during layout, not here.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    /** Lays the rows out again from the first visible position. */
    public void layoutChildren() {
        // Unchanged data keeps the rows' views as they are (like ListView's active views): binding
        // them again would make them request a layout, and so lay out again on every frame.
        boolean keep = !dataChanged;
        // Child i shows position mFirstPosition + i, because addRow inserts rows above at index 0
        // and rows below at the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (keep) {
                active.put(mFirstPosition + i, getChildAt(i));
            } else {
                recycle(getChildAt(i));
            }
        }
        if (keep) {
            // Kept views are detached rather than removed, so attachViewToParent can put them back
            // cheaply.
            detachAllViewsFromParent();
        } else {
            removeAllViewsInLayout();
        }
        int count = getItemCount();
        // An empty adapter resets to the top, discards kept views and adds no row.
        if (count == 0) {
            mFirstPosition = 0;
            scrollY = 0;
            dropActive();
            invokeOnItemScrollListener();
            return;
        }
        if (dataChanged) {
            // Read before clearing: the first row's old content top becomes the cursor before it,
            // so after the change it starts where it did. A float above it is not carried over,
            // because the other three values are 0.
            int[] firstTop = rowTops.get(mFirstPosition);
            stateAfter.clear();
            rowTops.clear();
            if (mFirstPosition > 0 && firstTop != null) {
                stateAfter.put(mFirstPosition - 1, new int[]{firstTop[0], 0, 0, 0});
            }
            dataChanged = false;
        }
        // A shrunk adapter pulls the first position into range. For example, first 30 with 10
        // items becomes 9, which has no state before it, so the seed below places it at the
        // viewport top.
        mFirstPosition = Math.min(mFirstPosition, count - 1);
        // With no known row before it, the first row starts at scrollY, the content offset of the
        // viewport top.
        if (mFirstPosition > 0 && stateAfter.get(mFirstPosition - 1) == null) {
            stateAfter.put(mFirstPosition - 1, new int[]{scrollY, 0, 0, 0});
        }
        addRow(mFirstPosition, false);
        fillAndClamp();
        // Kept views that addRow did not take back are removed and recycled here.
        dropActive();
    }

    private void dropActive() {
        for (int i = 0; i < active.size(); i++) {
            View child = active.valueAt(i);
            removeDetachedView(child, false);
            recycle(child);
        }
        active.clear();
    }

    /** The row view of a position, from the recycled views of its type when there is one. */
    public View obtainView(int position, boolean[] isScrap) {
        // A negative view type is never offered a scrap view and never pooled by recycle, so such
        // rows are built anew each time.
        int viewType = adapter.getItemViewType(position);
        View scrapView = viewType >= 0 ? getScrapView(viewType) : null;
        View child = adapter.getView(position, scrapView, this);
        if (isScrap != null) {
            isScrap[0] = scrapView != null && child == scrapView;
        }
        if (scrapView != null && child != scrapView) {
            addScrapView(scrapView, viewType);
        }
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Keeps this class's params, wraps foreign ones, and gives a view without params full
        // width and wrapped height. The view type and float type are written on every call.
        LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params
                : params == null ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LayoutParams(params);
        lp.viewType = viewType;
        lp.floatType = adapter.getFloatType(position);
        // setLayoutParams, which requests a layout, runs only when a new params object was made.
        if (lp != params) {
            child.setLayoutParams(lp);
        }
        return child;
    }

    @Override
    protected boolean scrollContentBy(int deltaY) {
        // With no rows it reports true, as if clamped; a zero delta with rows reports false and
        // changes nothing.
        if (getChildCount() == 0 || deltaY == 0) {
            return getChildCount() == 0;
        }
        // A positive delta moves the rows down, so scrollY drops by the same amount; for example,
        // scrollY 300 and delta 50 give 250.
        scrollY -= deltaY;
        offsetChildren(deltaY);
        boolean clamped = fillAndClamp();
        awakenScrollBars();
        return clamped;
    }

    private boolean fillAndClamp() {
        int count = getItemCount();
        int over = 0;
        boolean clamped = false;
        // At most two passes. A clamp moves the rows and can open a gap at the other edge, so fill
        // runs once more. A clamp in the second pass is applied without another fill.
        for (int pass = 0; pass < 2; pass++) {
            fill(count);
            // At position 0 a negative scrollY means the viewport is above row 0's top, so the
            // rows move up by that amount and over keeps the negative value.
            if (mFirstPosition == 0 && scrollY < 0) {
                over = scrollY;
                offsetChildren(scrollY);
                scrollY = 0;
                clamped = true;
                continue;
            } else if (getLastVisiblePosition() == count - 1) {
                // The end is the further down of the last row's cursor and its float's bottom,
                // plus the bottom padding. For example, cursor 1800, float bottom 0, padding 100
                // and a 1000-pixel viewport give maxScroll 900, so scrollY 950 moves the rows down
                // 50 and becomes 900.
                int[] state = stateAfter.get(count - 1);
                int contentBottom = Math.max(state[CURSOR], state[FLOAT_BOTTOM]) + scrollableContentBottomPadding;
                int maxScroll = Math.max(0, contentBottom - (getHeight() - getPaddingTop() - getPaddingBottom()));
                if (scrollY > maxScroll) {
                    over = scrollY - maxScroll;
                    offsetChildren(over);
                    scrollY = maxScroll;
                    clamped = true;
                    continue;
                }
            }
            break;
        }
        // over holds only the last correction. The scroll listeners below are told on every call,
        // clamped or not.
        if (clamped && overScrollListener != null) {
            overScrollListener.onOverScrolled(over, true);
        }
        invokeOnItemScrollListener();
        return clamped;
    }

    private void fill(int count) {
        // Rows are added while the next cursor is above the bottom edge. A float leaves the cursor
        // at its own top, so the row beside it is added too.
        int bottom = getHeight() - getPaddingBottom();
        while (getChildCount() > 0 && getLastVisiblePosition() < count - 1 && nextRowTop() < bottom) {
            addRow(getLastVisiblePosition() + 1, false);
        }
        while (getChildCount() > 0 && mFirstPosition > 0 && topOfRows() > getPaddingTop()) {
            addRow(mFirstPosition - 1, true);
        }
        // The first row is dropped only when its bottom and the next row's top are both at or
        // above the top edge. The new first row then still reaches the top, so the loop above does
        // not add the dropped row back. At least one row stays, here and in the loop below.
        while (getChildCount() > 1 && getChildAt(0).getBottom() <= getPaddingTop()
                && getChildAt(1).getTop() <= getPaddingTop()) {
            recycle(getChildAt(0));
            removeViewInLayout(getChildAt(0));
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getTop() >= bottom) {
            View last = getChildAt(getChildCount() - 1);
            recycle(last);
            removeViewInLayout(last);
        }
    }

    private int nextRowTop() {
        int[] state = stateAfter.get(getLastVisiblePosition());
        return toScreen(state[CURSOR]);
    }

    private int topOfRows() {
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            top = Math.min(top, getChildAt(i).getTop());
        }
        return top;
    }

    /**
     * Content to screen: content 700, scrollY 500 and top padding 20 give 220.
     */
    private int toScreen(int contentY) {
        return contentY - scrollY + getPaddingTop();
    }

    private void offsetChildren(int dy) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(dy);
        }
        invalidate();
    }

    private void recycle(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof LayoutParams && ((LayoutParams) lp).viewType >= 0) {
            addScrapView(child, ((LayoutParams) lp).viewType);
        }
    }

    /** Makes, measures and places the row of a position, after the flow state of the row before it. */
    private void addRow(int position, boolean above) {
        // Row 0 starts from all-zero state, content top 0 and no float. Any other row needs the
        // state after the row before, which may be missing.
        int[] before = position == 0 ? new int[4] : stateAfter.get(position - 1);
        // A kept view is reused without rebinding; only measurement and placement run again.
        View child = active.get(position);
        boolean kept = child != null;
        if (kept) {
            active.remove(position);
        } else {
            child = obtainView(position, isScrap);
        }
        if (before == null) {
            // Nothing is known of the rows before: the row ends where the rows below begin.
            if (child instanceof FlowableView) {
                ((FlowableView) child).clearFlowObstruction();
            }
            measureRow(child, getWidth() - getPaddingLeft() - getPaddingRight());
            // For example, rows on screen begin at y 40, scrollY is 500, top padding 0 and this
            // row measures 120. Its content top is then 40 + 500 - 0 - 120 = 420, so it lands at
            // screen y -80 and ends at 40.
            before = new int[]{topOfRows() + scrollY - getPaddingTop() - child.getMeasuredHeight(), 0, 0, 0};
        }
        // Cloned so that changes for this row do not alter the stored entry of the row before.
        int[] state = before.clone();
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int left = getPaddingLeft();
        int top;
        int childWidth = width;
        if (lp.floatType != 0) {
            // A float starts below any earlier float's bottom, so two floats never start side by
            // side.
            top = Math.max(state[CURSOR], state[FLOAT_BOTTOM]);
            // A width from the adapter outside 1..width becomes half. For example, width 1000 and
            // a returned 0 give 500, and a right float then starts 500 pixels in from the left
            // padding.
            childWidth = adapter.getMaxWidth(position, width);
            if (childWidth <= 0 || childWidth > width) {
                childWidth = width / 2;
            }
            if (lp.floatType > 0) {
                left += width - childWidth;
            }
            measureRow(child, childWidth);
            // The cursor stays at the float's top so the next row can start beside it.
            // FLOAT_BOTTOM, FLOAT_SIDE and FLOAT_WIDTH describe the float for those rows.
            state[CURSOR] = top;
            state[FLOAT_BOTTOM] = top + child.getMeasuredHeight();
            state[FLOAT_SIDE] = lp.floatType;
            state[FLOAT_WIDTH] = childWidth;
        } else if (child instanceof FlowableView && state[FLOAT_BOTTOM] > state[CURSOR]) {
            top = state[CURSOR];
            int lineHeight = child instanceof FlowableTextView ? ((FlowableTextView) child).getLineHeight() : 0;
            // The line count is the ceiling of the float's remaining height over the line height.
            // For example, float bottom 500, top 200 and line height 40 give (300 + 39) / 40 = 8.
            // A FlowableView that is not a FlowableTextView gets 0 lines.
            int lines = lineHeight > 0 ? (state[FLOAT_BOTTOM] - top + lineHeight - 1) / lineHeight : 0;
            ((FlowableView) child).setFlowObstruction(state[FLOAT_SIDE] > 0 ? 1 : 0, state[FLOAT_WIDTH], lines);
            measureRow(child, width);
            // FLOAT_BOTTOM is kept, so if this row ends above the float's bottom, the next
            // FlowableView flows again. For example, a cursor of 400 under a float ending at 500
            // gives 3 lines.
            state[CURSOR] = top + child.getMeasuredHeight();
        } else {
            if (child instanceof FlowableView) {
                ((FlowableView) child).clearFlowObstruction();
            }
            // A normal row starts below both the cursor and any float, and setting FLOAT_BOTTOM to
            // 0 ends the float for the rows after it.
            top = Math.max(state[CURSOR], state[FLOAT_BOTTOM]);
            measureRow(child, width);
            state[CURSOR] = top + child.getMeasuredHeight();
            state[FLOAT_BOTTOM] = 0;
        }
        stateAfter.put(position, state);
        rowTops.put(position, new int[]{top});
        if (kept) {
            // Both paths insert at index 0 for rows above and at the end otherwise, which keeps
            // children in position order.
            attachViewToParent(child, above ? 0 : -1, lp);
        } else {
            addViewInLayout(child, above ? 0 : -1, lp, true);
        }
        if (above) {
            mFirstPosition = position;
        }
        int screenTop = toScreen(top);
        child.layout(left, screenTop, left + child.getMeasuredWidth(), screenTop + child.getMeasuredHeight());
    }

    private void measureRow(View child, int width) {
        // Exact width with unspecified height, so each row is measured at its full natural height.
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
}
