/*
 * Base class for a vertically scrolling list whose children stand for data positions. A drag is
 * turned into scrollContentBy calls, and a fast release becomes an OverScroller fling stepped once
 * per animation frame. PositionScroller steps toward a chosen position instead. A drag is cut
 * short by a touch or cancel, while a fling or a PositionScroller run stops once scrollContentBy
 * reports an edge. Scroll state changes go to a single OnScrollListener, and repeated reports of
 * the same state are dropped. Subclasses supply the item count and the content movement, and reuse
 * detached children through per-view-type scrap lists. The visible-position getters assume the
 * children are consecutive positions starting at mFirstPosition.
 */
package com.lorvalor.flowout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Vertically scrolling ViewGroup whose children are made from data positions and recycled by
 * view type once they leave the screen. Subclasses place the children and move them.
 */
public abstract class RecycleDataViewGroup extends ViewGroup {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(RecycleDataViewGroup view, int scrollState);

        /**
         * Default does nothing, so listeners need only handle state changes.
         */
        default void onScroll(RecycleDataViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Key used to file and look up this child in the scrap lists.
         */
        public int viewType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Scrolls smoothly until a position stands at the top of the list. */
    public class PositionScroller implements Runnable {
        /**
         * Target is the clamped data position, offset is the wanted pixel gap below the top
         * padding, and framesLeft is the number of frames over which the remaining distance is
         * spread.
         */
        private int target;
        private int offset;
        private int framesLeft;

        public void start(int position) {
            // Default run of 400 ms with no offset.
            startWithOffset(position, 0, 400);
        }

        public void startWithOffset(int position, int offset, int duration) {
            // Drops any pending frame, so a restart replaces the running scroll instead of
            // doubling it.
            removeCallbacks(this);
            // With no items the upper bound is -1, and the outer max turns the target into 0.
            this.target = Math.max(0, Math.min(position, getItemCount() - 1));
            this.offset = offset;
            // Assumes about 16 ms per frame: 400 ms gives 25 frames, and a very short duration
            // still gets 1.
            this.framesLeft = Math.max(1, duration / 16);
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
            postOnAnimation(this);
        }

        public void stop() {
            removeCallbacks(this);
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
        }

        @Override
        public void run() {
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            boolean edge;
            if (getChildCount() == 0) {
                stop();
                return;
            }
            if (target >= first && target <= last) {
                // Pixels between the target child's top and its wanted spot; a positive value
                // means the child is still below it.
                int distance = getChildAt(target - first).getTop() - getPaddingTop() - offset;
                if (distance == 0) {
                    stop();
                    return;
                }
                // Example: distance 250 with 25 frames left moves 10 px; when integer division
                // gives 0 (distance 10, 25 frames), the whole distance is covered at once.
                int step = framesLeft > 1 ? distance / framesLeft : distance;
                // Negated because a positive scrollContentBy moves content down, while the child
                // must move up toward its spot.
                edge = scrollContentBy(-(step == 0 ? distance : step));
            } else {
                // An off-screen target jumps half a view height per frame, at least 1 px; content
                // moves down to reveal earlier positions and up for later ones.
                edge = scrollContentBy((target < first ? 1 : -1) * Math.max(1, getHeight() / 2));
            }
            // framesLeft stops at 1, so from then on each frame covers the whole remaining
            // distance.
            if (framesLeft > 1) {
                framesLeft--;
            }
            // Stopping on an edge ends a run whose target cannot reach the wanted spot, instead of
            // posting frames forever.
            if (edge) {
                stop();
            } else {
                postOnAnimation(this);
            }
        }
    }

    /**
     * Public and null until assigned; the touch and detach code check it for null.
     */
    public PositionScroller mPositionScroller;
    protected int mFirstPosition;
    /**
     * A stack of detached views for each view type.
     */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<>();
    private OnScrollListener onScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float lastY;
    private float downY;
    private boolean dragging;
    /**
     * Scroller Y at the previous frame, so each frame scrolls only by the difference.
     */
    private int lastFlingY;

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            // False means the fling has run out, so the state returns to idle.
            if (!scroller.computeScrollOffset()) {
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                return;
            }
            int y = scroller.getCurrY();
            // Example: current Y 120 after 100 on the previous frame scrolls the content by 20.
            boolean edge = scrollContentBy(y - lastFlingY);
            lastFlingY = y;
            if (edge || scroller.isFinished()) {
                // Stops the scroller at an edge so that later frames do not keep pushing against
                // it.
                scroller.forceFinished(true);
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                postOnAnimation(this);
            }
        }
    };

    public RecycleDataViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    /** The number of data positions. */
    public abstract int getItemCount();

    /** Moves the content down by deltaY pixels (up when negative); true when an edge stopped it. */
    protected abstract boolean scrollContentBy(int deltaY);

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        // With no children this returns mFirstPosition - 1.
        return mFirstPosition + getChildCount() - 1;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    protected final void addScrapView(View view, int viewType) {
        ArrayList<View> views = scrap.get(viewType);
        if (views == null) {
            views = new ArrayList<>();
            scrap.put(viewType, views);
        }
        views.add(view);
    }

    protected final View getScrapView(int viewType) {
        ArrayList<View> views = scrap.get(viewType);
        // Takes the most recently added view; returns null when this type has no spare view.
        return views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
    }

    protected final void clearScrap() {
        scrap.clear();
    }

    protected final void reportScrollStateChange(int newState) {
        // Only real changes reach the listener, so callers can report a state on every frame.
        if (newState != scrollState) {
            scrollState = newState;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, newState);
            }
        }
    }

    protected final void invokeOnItemScrollListener() {
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, mFirstPosition, getChildCount(), getItemCount());
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other types makes ViewGroup convert them through generateLayoutParams, so
        // every child carries a viewType.
        return p instanceof LayoutParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // A touch landing on a running fling counts as a drag at once and is intercepted,
                // catching the list where it is.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                removeCallbacks(flingRunnable);
                if (mPositionScroller != null) {
                    mPositionScroller.stop();
                }
                trackVelocity(ev);
                return dragging;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                // Slop is measured from the down point; resetting lastY here keeps the first
                // scroll step from jumping by the slop distance.
                if (Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Tracked before the switch so that the up event's position counts toward the release
        // velocity.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // Claiming the down event is what makes the view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    scrollContentBy((int) (ev.getY() - lastY));
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A unit of 1000 gives pixels per second, capped at the platform maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        fling(velocity);
                    } else {
                        reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    // A touch that never passed the slop counts as a click.
                    performClick();
                }
                // Recycles the tracker; the next gesture obtains a fresh one.
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                endTouch();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void fling(int velocity) {
        lastFlingY = 0;
        // Flings from Y 0 with unbounded limits, so only an edge reported by scrollContentBy or
        // the scroller's own end stops it; lastFlingY starts at 0 to match.
        scroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
        postOnAnimation(flingRunnable);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending fling or position-scroll frame so neither runs after the view leaves
        // the window.
        removeCallbacks(flingRunnable);
        if (mPositionScroller != null) {
            removeCallbacks(mPositionScroller);
        }
    }
}
