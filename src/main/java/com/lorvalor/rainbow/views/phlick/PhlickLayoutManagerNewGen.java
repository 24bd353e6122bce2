/*
 * Lays out a PhlickView's items in two modes and animates between them: vertically as cards of
 * defaultViewHeight stacked top to bottom, and horizontally as full-size pages side by side.
 * onLayoutChildren settles a pending target or anchor, then fill() adds the few children around
 * that anchor, rescales each child through the parent's scale matrices and, when idle, posts the
 * settled position to OnItemChangeListener through a main-thread Handler. Taps and setOrientation
 * start a 300 ms ValueAnimator that moves the recorded ViewTransition entries and flips
 * orientation when it ends; the next layout pass consumes transitionInfo. Scroll state changes
 * drive snapping, and swipes post smooth scrolls to neighbouring positions.
 */
package com.lorvalor.rainbow.views.phlick;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewPager;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.ArticleStub;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.NativeContentStub;

import java.util.ArrayList;

/**
 * RecyclerView LayoutManager for scrolling between items with fullscreen animation steps.
 * <p>
 * Notifies {@link OnItemChangeListener} about changes of the current position.
 */
public final class PhlickLayoutManagerNewGen extends RecyclerView.LayoutManager
        implements RecyclerViewPager.SwipeableLayoutManager {
    /**
     * Receives true when a transition animator is installed and false when it is cleared;
     * setTransitionAnimator calls it without a null check, so the constructor must get a non-null
     * listener.
     */
    private final OnTransitionListener transStateListener;
    /**
     * Card height in vertical mode, excluding decorations; if it is still 0 at layout time,
     * onLayoutChildren derives it from the width.
     */
    int defaultViewHeight;
    /**
     * Helper callback collection.
     */
    OnOrientationChangeListener mOnOrientationChangeListener;
    /**
     * Both scroll methods call this without a null check, so it has to be set before the first
     * scroll reaches this layout manager.
     */
    ScrollListener scrollListener;
    /**
     * Told when an animated switch to full or card mode starts, together with the 300 ms duration.
     */
    TransitionListener transitionListener;
    /**
     * Decides which pair of fill methods runs and which axis can scroll; the transition end
     * listeners also change it directly, without going through setOrientation.
     */
    int orientation = RecyclerView.VERTICAL;
    // Nullable
    PhlickView phlickView;
    // Contains current scroll state, i.e.: IDLE, DRAGGING
    private int currentScrollState;
    // Temp variable for scroll state calculation. Contains previous scroll state.
    private int prevScrollState = 0;
    // Forces a layout pass once scrolling has settled.
    private boolean forceLayout;
    /**
     * Set by onLayoutChildren just before filling and used as the view that fillUp/fillDown or
     * fillLeft/fillRight build around.
     */
    private View firstVisibleView;
    /**
     * Last child that onLayoutChildren found with its leading edge still inside the parent; fill
     * compares its position with the item count to choose the bottom- or right-aligned fill.
     */
    private View lastVisiblePos;
    // Used to determine and set scale of element
    private final Matrix scaleMatrix = new Matrix();
    /**
     * Reused buffer for the nine values of scaleMatrix, so updateViewScale allocates nothing per
     * child.
     */
    private float[] scaleValues = new float[9];
    // Holds transition animation
    private ValueAnimator transitionAnimator = null;
    // Position requested by scrollToPosition, -1 if none.
    private int targetPosition = -1;
    // Current view position. Not a target position from smooth scroller.
    int currentPosition = -1;
    // Current position callback to track it and notify in callback
    private final Handler.Callback mainHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only messages with what 1 are handled; they come from
            // updateCurrentPositionAndNotify, and they are dropped when no listener is set.
            if (message.what == 1 && message.obj != null && onPositionChangedListener != null) {
                // The view is resolved again when the message runs, because the adapter may have
                // changed since it was posted; arg1 is not read, and arg2 carries the update
                // reason.
                int adapterPosition = getPosition((View) message.obj);
                if (adapterPosition != -1) {
                    onPositionChangedListener.onItemChange(adapterPosition, message.arg2);
                }
            }
            // Every message is reported as consumed, including the ones that were skipped.
            return true;
        }
    };
    /**
     * Bound to the main looper, so the listener runs later on the main thread, outside the layout
     * or scroll pass that detected the change.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper(), mainHandlerCallback);
    /**
     * Receives the adapter position and update reason posted from fill; may be null.
     */
    OnItemChangeListener onPositionChangedListener;
    /**
     * This flag disables horizontal scrolling once in order to not interfere incoming swipe event
     * with click action.
     */
    boolean blockedHorizontalScroll = false;
    /**
     * Non-null from the start of a transition until the next onLayoutChildren reads its
     * anchorView; while it is set, swipes are disabled and setOrientation returns at once.
     */
    PhlickLayoutManagerNewGen.TransitionInfo transitionInfo;

    /**
     * The listener is stored for setTransitionAnimator, which calls it whenever a transition
     * starts or ends.
     */
    public PhlickLayoutManagerNewGen(Context context, int orientation, OnTransitionListener listener) {
        this.orientation = orientation;
        transStateListener = listener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The fills, the scaling and the hit tests call PhlickView-specific methods, so any other
        // RecyclerView is refused.
        if (!(view instanceof PhlickView)) {
            throw new IllegalArgumentException("PhlicView is expected");
        }

        phlickView = (PhlickView) view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that updateViewScale and ScrollRunnable do nothing once the view is detached.
        phlickView = null;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Children default to full width; their real sizes come from measureChildWithMargins and
        // from the bounds the fill methods pass to layoutDecorated.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new RecyclerView.LayoutParams(lp);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new RecyclerView.LayoutParams(c, attrs);
    }

    /**
     * Set scroll direction: vertical or horizontal.
     *
     * @param direction {@link RecyclerView#VERTICAL} or {@link RecyclerView#HORIZONTAL}
     * @param animated  animate the change when a visible view is available
     */
    void setOrientation(int direction, boolean animated) {
        // A request for the current direction, or one made while a transition is recorded, is
        // ignored; a running animation sets orientation itself when it ends.
        if (direction == orientation) {
            return;
        }
        if (transitionInfo != null) {
            return;
        }

        // With animation, vertical to horizontal is handed to startTransitionToFull and horizontal
        // to vertical builds its own transition here; both paths return without touching
        // orientation, which the end listener switches later. If no child is visible, the switch
        // happens at once below.
        if (animated) {
            View v = findFirstVisibleView();
            if (v != null) {
                if (orientation == RecyclerView.VERTICAL) {
                    // If the paywall intercepts, no animation starts and orientation stays
                    // vertical.
                    startTransitionToFull(v);
                } else {
                    TransitionListener listener = transitionListener;
                    if (listener != null) {
                        listener.onTransitionToCard(300L);
                    }

                    transitionInfo = null;

                    final ValueAnimator transitionAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                    // Installing the animator notifies transStateListener and makes
                    // onLayoutChildren skip layout until the animator is cleared again.
                    setTransitionAnimator(transitionAnimator);

                    int childCount = getChildCount();
                    transitionInfo = new PhlickLayoutManagerNewGen.TransitionInfo();
                    transitionInfo.anchorView = v;
                    RecyclerView.ViewHolder viewHolder = phlickView.getChildViewHolder(v);

                    PhlickViewHolder phlickViewHolder = (PhlickViewHolder) viewHolder;
                    transitionInfo.holder = phlickViewHolder;
                    // Bright-to-full progress runs from 1 down to 0 as the page shrinks back to a
                    // card.
                    transitionInfo.brightToFullStart = 1;
                    transitionInfo.brightToFullDistance = -1;
                    transitionInfo.transitions = new ArrayList<>(childCount);

                    // Two layouts: when the anchor is the last item the card ends bottom-aligned,
                    // matching the last-item rule of fillDown; otherwise the anchor shrinks upward
                    // into a card at the top and the next child slides in below it.
                    int adapterPosition = getPosition(v);
                    if (adapterPosition == getItemCount() - 1) {
                        int anchorTop = getDecoratedTop(v);
                        // The anchor's bottom stays put and its top moves down. With no
                        // decorations, anchorTop 0, getHeight() 1800 and defaultViewHeight 1000,
                        // movementY is 800, so the card ends at 800..1800.
                        int movementY = getHeight() - defaultViewHeight
                                + getTopDecorationHeight(v) + anchorTop;
                        int anchorBottom = getDecoratedBottom(v);
                        // Walks the children from the last one backwards; the anchor keeps its
                        // bottom, and each other child is inserted at the front of the list,
                        // starting in the card slot just above the anchor's top and moving down by
                        // the same movementY.
                        for (int i = childCount - 1; i >= 0; i--) {
                            View view = getChildAt(i);
                            PhlickLayoutManagerNewGen.ViewTransition transInfo = new PhlickLayoutManagerNewGen.ViewTransition();
                            transInfo.view = view;

                            if (view == v) {
                                transInfo.initialTop = anchorTop;
                                transInfo.distanceTop = movementY;
                                transInfo.initialBottom = anchorBottom;
                                transInfo.distanceBottom = 0;

                                transitionInfo.transitions.add(transInfo);
                            } else {
                                transInfo.initialBottom = anchorTop;
                                transInfo.initialTop = anchorTop - defaultViewHeight;
                                transInfo.distanceTop = movementY;
                                transInfo.distanceBottom = movementY;

                                transitionInfo.transitions.add(0, transInfo);
                            }
                        }
                    } else {
                        int anchorTop = getDecoratedTop(v);
                        // The anchor's top moves to 0. Example without decorations: anchorTop 0,
                        // initialBottom 1800 and defaultViewHeight 1000 give movementY2 -800, so
                        // the card ends at 0..1000.
                        int movementY1 = -anchorTop;
                        int initialBottom = getDecoratedBottom(v);
                        int movementY2 = defaultViewHeight + getTopDecorationHeight(v)
                                + getBottomDecorationHeight(v) - initialBottom;
                        PhlickLayoutManagerNewGen.ViewTransition prev = null;
                        // Children before the anchor get no entry; only the anchor and the first
                        // child after it are animated, and the loop stops there.
                        for (int i = 0; i < childCount; i++) {
                            View view = getChildAt(i);

                            if (view == v) {
                                prev = new PhlickLayoutManagerNewGen.ViewTransition();
                                prev.view = view;
                                prev.initialTop = anchorTop;
                                prev.distanceTop = movementY1;
                                prev.initialBottom = initialBottom;
                                prev.distanceBottom = movementY2;

                                transitionInfo.transitions.add(prev);
                            } else if (prev != null) {
                                PhlickLayoutManagerNewGen.ViewTransition transInfo = new PhlickLayoutManagerNewGen.ViewTransition();
                                transInfo.view = view;

                                transInfo.initialTop = prev.initialBottom; // Always from bottom of anchor
                                transInfo.distanceTop = prev.distanceBottom;
                                // The follower starts as a block directly below the anchor, with
                                // its bottom at getHeight() + defaultViewHeight plus insets; both
                                // edges move by the anchor's bottom distance. In the example above
                                // it starts at 1800..2800 and ends at 1000..2000.
                                transInfo.initialBottom = getHeight() + defaultViewHeight
                                        + getTopDecorationHeight(view) + getBottomDecorationHeight(view);
                                transInfo.distanceBottom = transInfo.distanceTop;

                                transitionInfo.transitions.add(transInfo);
                                break;
                            }
                        }
                    }

                    transitionAnimator.setDuration(300L);
                    transitionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Float multiplier = (Float) animation.getAnimatedValue();
                            if (transitionInfo == null) {
                                throw new IllegalStateException("transitionInfo is null");
                            }

                            float progress = multiplier;
                            int leftOffset = getWidth();
                            for (PhlickLayoutManagerNewGen.ViewTransition tran : transitionInfo.transitions) {
                                // Each frame interpolates both edges linearly and truncates to
                                // int: initialTop 0, distanceTop 800 and progress 0.5 give a top
                                // of 400. The horizontal bounds are reset to the full width, with
                                // the insets outside the parent.
                                int top = (int) (tran.initialTop + tran.distanceTop * progress);
                                int bottom = (int) (tran.initialBottom + tran.distanceBottom * progress);
                                layoutDecorated(tran.view, -getLeftDecorationWidth(tran.view), top,
                                        leftOffset + getRightDecorationWidth(tran.view), bottom);

                                // Rescaling on each frame keeps the parent's scale effect in step
                                // with the moving bounds.
                                updateViewScale(tran.view);

                                // Only the anchor's holder gets the bright/full blend, fed with
                                // the interpolated value and its current height.
                                if (tran.view == transitionInfo.anchorView) {
                                    transitionInfo.holder.setBrightToFullTransition(
                                            transitionInfo.brightToFullStart + transitionInfo.brightToFullDistance * progress,
                                            tran.view.getHeight());
                                }
                            }
                        }
                    });
                    transitionAnimator.addListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The animator is cleared first, so the requestLayout below runs a
                            // real layout instead of returning early.
                            setTransitionAnimator(null);
                            // Because of the orientation check, a second end callback does not
                            // switch orientation again.
                            if (orientation == RecyclerView.HORIZONTAL) {
                                orientation = RecyclerView.VERTICAL;
                                OnOrientationChangeListener listener = mOnOrientationChangeListener;
                                if (listener != null) {
                                    listener.onOrientationChanged(true);
                                }

                                // transitionInfo is still set here; the layout that follows takes
                                // its anchorView as the fill anchor and then clears it.
                                transitionInfo.holder.turnBrightModeOn(defaultViewHeight);
                                requestLayout();
                            }
                        }
                    });

                    transitionAnimator.start();
                }
                return;
            }
        }

        // Immediate switch, used when not animated or when no child is visible; the listener gets
        // true for vertical.
        OnOrientationChangeListener l = mOnOrientationChangeListener;
        if (l != null) {
            l.onOrientationChanged(direction == RecyclerView.VERTICAL);
        }

        orientation = direction;
        requestLayout();
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        // Refreshes the cached decoration insets of the child
        phlickView.getItemDecorInsetsForChild(child);

        // Both specs are EXACTLY the parent size minus padding and used space: a 1080 by 1800
        // parent with no padding measures each child at 1080 by 1800, whatever bounds
        // layoutDecorated gives it later.
        final int widthSpec = getChildMeasureSpec(getWidth(),
                getPaddingLeft() + getPaddingRight()
                        + widthUsed);
        final int heightSpec = getChildMeasureSpec(getHeight(),
                getPaddingTop() + getPaddingBottom()
                        + heightUsed);
        child.measure(widthSpec, heightSpec);
    }

    private static int getChildMeasureSpec(int parentSize, int childDimension) {
        // Unlike the LayoutManager's own overloads, this ignores the child's layout params; the
        // second argument is space to subtract, clamped so that a larger value yields size 0 and
        // not a negative size.
        return View.MeasureSpec.makeMeasureSpec(Math.max(0, parentSize - childDimension), View.MeasureSpec.EXACTLY);
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == RecyclerView.VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        // The flag vetoes only one query, because it is reset on every call.
        boolean result = orientation == RecyclerView.HORIZONTAL && !blockedHorizontalScroll;
        // Clean up
        blockedHorizontalScroll = false;
        return result;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

        // dr is the part of dy actually consumed; returning less than dy tells RecyclerView that
        // the rest ran into an edge.
        int dr = 0;
        boolean edge = false;
        if (getChildCount() != 0) {
            // Clamps to the attached children only, and fill adds more afterwards. For example, a
            // last child bottom of 1900, getHeight() 1800 and dy 300 gives dr 100.
            if (dy < 0) {
                View firstView = getChildAt(0);
                // On an upward scroll the first child's top limits the travel: a top of -300 with
                // dy -500 gives dr -300.
                dr = Math.max(getDecoratedTop(firstView), dy);
            } else if (dy > 0) {
                View endView = getChildAt(getChildCount() - 1);
                dr = Math.min(getDecoratedBottom(endView) - getHeight(), dy);
            }
        }
        offsetChildrenVertical(-dr);

        // While dragging or settling, fill only rescales the children; it adds children only in
        // idle state or when forceLayout is set, and smoothScrollToPosition adds its own.
        fill(recycler, state);

        // edge is true only for a forward scroll with nothing left to consume, such as dy 40 with
        // the last child's bottom already at getHeight(); a backward scroll never reports it.
        edge = dy > dr && dr == 0;
        scrollListener.onScrolled(0, dy, edge);
        return dr;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {

        // Same clamping as the vertical case along x, using the first child's left edge and the
        // last child's right edge.
        int dr = 0;
        boolean edge = false;
        if (getChildCount() != 0) {
            if (dx < 0) {
                View firstView = getChildAt(0);
                dr = Math.max(getDecoratedLeft(firstView), dx);
            } else if (dx > 0) {
                View endView = getChildAt(getChildCount() - 1);
                dr = Math.min(getDecoratedRight(endView) - getWidth(), dx);
            }
        }
        offsetChildrenHorizontal(-dr);

        fill(recycler, state);

        edge = dx > dr && dr == 0;
        scrollListener.onScrolled(dx, 0, edge);
        return dr;
    }

    /**
     * Resolves layout: applies a pending target position first, otherwise
     * fills around the transition anchor or the first visible view.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = getItemCount();
        // With no items every child goes back to the recycler; pre-layout passes add nothing.
        if (itemCount == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        } else if (state.isPreLayout()) {
            return;
        }

        // Drop target positions outside of the adapter range
        if (targetPosition < 0 || targetPosition >= itemCount) {
            // Out-of-range targets, including the -1 default, become -1.
            targetPosition = -1;
        }
        boolean targetReady = false;
        // A pending target either aligns the children already attached or forces a rebuild from
        // the target.
        if (targetPosition != -1) {
            // A running transition is cancelled and the layout is skipped
            if (transitionAnimator != null) {
                // cancel() also triggers onAnimationEnd, which clears transitionAnimator, switches
                // orientation and requests another layout; this pass returns before the target is
                // reset, so the next pass still sees it.
                transitionAnimator.cancel();
                targetReady = true;
            } else {
                // Look for target view to update scroll
                View targetView = null;
                if (getChildCount() > 0) {
                    // Children are taken to be in ascending adapter order, so the target's child
                    // index is its offset from the first child's position: a first child of 4 and
                    // a target of 6 give index 2.
                    int topIndex = getPosition(getChildAt(0));
                    if (targetPosition >= topIndex && targetPosition < topIndex + getChildCount()) {
                        int index = targetPosition - topIndex;
                        targetView = getChildAt(index);
                    }
                }
                // View is ready, offset it
                if (targetView != null) {
                    if (orientation == RecyclerView.VERTICAL) {
                        // The last item is aligned to the bottom edge; every other target is
                        // aligned to the top edge. For example, with getHeight() 1800 and the target's
                        // decorated bottom at 2600, the last item is offset by -800.
                        boolean needsLastScroll = targetPosition == itemCount - 1 && itemCount > 1;
                        int offset = needsLastScroll ? getHeight() - getDecoratedBottom(targetView) :
                                -getDecoratedTop(targetView);
                        // The target stays a child, and because targetPosition is reset below,
                        // fill then builds around whichever view is visible first.
                        offsetChildrenVertical(offset);
                    } else {
                        // Horizontally the target page is always aligned to the left edge.
                        int offset = -getDecoratedLeft(targetView);
                        offsetChildrenHorizontal(offset);
                    }
                    // targetView becomes "firstView" or "lastView" of our RV
                    targetPosition = -1;
                } else {
                    // Stale
                    while (getChildCount() > 0) {
                        // All children are removed and recycled, so fill lays out from
                        // targetPosition with no anchor view.
                        View oldView = getChildAt(0);
                        removeView(oldView);
                        recycler.recycleView(oldView);
                    }
                }
            }
        }

        if (targetReady) {
            return;
        }

        // Do not lay out while a transition is running
        if (transitionAnimator != null) {
            // During an animation the animator's layoutDecorated calls own the children's bounds,
            // and a layout here would overwrite them.
            return;
        }

        // Check fallback of default height
        if (defaultViewHeight == 0) {
            // Falls back to a card aspect derived from the width: width 730 gives 1000, and width
            // 1080 gives 1479 after truncation.
            defaultViewHeight = (int) (getWidth() / 0.73F);
        }

        firstVisibleView = null;

        View view = null;
        // Scans from the last child for the last one whose leading edge starts inside the parent;
        // the loop stops before index 0, so a lone child leaves lastVisiblePos null.
        for (int i = getChildCount() - 1; i > 0; i--) {
            View child = getChildAt(i);

            boolean lastVisible = orientation == RecyclerView.VERTICAL
                    ? getDecoratedTop(child) < getHeight()
                    : getDecoratedLeft(child) < getWidth();

            if (lastVisible) {
                view = child;
                break;
            }
        }
        lastVisiblePos = view;
        // Right after a transition, the animated anchor becomes the fill anchor and transitionInfo
        // is consumed, which also turns swipes and setOrientation back on.
        if (transitionInfo != null) {
            firstVisibleView = transitionInfo.anchorView;
            transitionInfo = null;
        } else {
            firstVisibleView = findFirstVisibleView();

            // If there's a structural change, the fully visible view is used as
            // layout anchor, so the users viewing place is kept.
            if (state.didStructureChange() && targetPosition == -1) {
                // After inserts or removals, the stable item id of the fully visible child is
                // mapped to its new adapter position, which becomes the target for this pass.
                View layoutAnchorView = findLayoutAnchorView();
                if (layoutAnchorView != null) {
                    long itemId = phlickView.getChildViewHolder(layoutAnchorView).getItemId();
                    final PhlickViewAdapter adapter = (PhlickViewAdapter) phlickView.getAdapter();
                    targetPosition = adapter == null ? -1 : adapter.findPositionForId(itemId);
                }
            }
        }

        // Outside idle state only a settle-triggered forceLayout rebuilds the children, so a drag
        // is not interrupted by a full relayout; forceLayout is consumed here.
        if (currentScrollState == RecyclerView.SCROLL_STATE_IDLE || forceLayout) {
            detachAndScrapAttachedViews(recycler);
            fill(recycler, state);
            forceLayout = false;
        }
        // The target is used once; later layouts build around the first visible view again.
        targetPosition = -1;
    }

    /**
     * Returns the first child that lies fully inside the parent bounds.
     *
     * @return view or null
     */
    private View findLayoutAnchorView() {
        // Uses undecorated bounds, so decorations may reach outside the parent; returns the first
        // child, in child order, that fits fully.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            boolean notPartVisible = child.getTop() < 0 || child.getBottom() > getHeight()
                    || child.getLeft() < 0 || child.getRight() > getWidth();
            if (notPartVisible) continue;
            return child;
        }
        return null;
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Captured at the start so that the update reason below reflects whether this fill served
        // a target.
        boolean targetBool = targetPosition != -1;
        if (currentScrollState == RecyclerView.SCROLL_STATE_IDLE || forceLayout) {
            // Recycle views that lost their adapter position
            int childCount = getChildCount();
            // Children whose position cannot be resolved, even through the item id lookup in
            // getPosition, are returned to the recycler.
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (getPosition(child) != RecyclerView.NO_POSITION) continue;
                recycler.recycleView(child);
            }

            if (orientation == RecyclerView.VERTICAL) {
                if (targetPosition != -1) {
                    // Fill target if set
                    fillUp(recycler, null, targetPosition);
                    fillDown(recycler, null, targetPosition);
                } else if (lastVisiblePos != null && getPosition(lastVisiblePos) > getItemCount() - 1) {
                    // Taken when getPosition maps the remembered last visible view beyond the last
                    // item; the final two items are then laid out flush with the bottom edge.
                    fillFullFromDown(recycler);
                } else {
                    // Fill around the first visible view
                    fillUp(recycler, firstVisibleView, 0);
                    // With a null firstVisibleView, fillUp adds nothing and this fills downward
                    // from item 0 at top 0.
                    fillDown(recycler, firstVisibleView, 0);
                }
            } else {
                // Fill target if set
                if (targetPosition != -1) {
                    fillLeft(recycler, null, targetPosition);
                    fillRight(recycler, null, targetPosition);
                } else if (lastVisiblePos != null && getPosition(lastVisiblePos) > getItemCount() - 1) {
                    fillFullFromRight(recycler);
                } else {
                    // Fill around the first visible view
                    fillLeft(recycler, firstVisibleView, 0);
                    fillRight(recycler, firstVisibleView, 0);
                }
            }
        }

        // Update scale for all children
        int chChldCount = getChildCount();
        for (int i = 0; i < chChldCount; i++) {
            View ch = getChildAt(i);
            updateViewScale(ch);
        }

        // Update auto-selection only for idle state
        if (currentScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        // Auto-selection uses the first fully visible child, so nothing is reported while no child
        // fits entirely inside the parent.
        View layoutAnchorView = findLayoutAnchorView();
        if (layoutAnchorView != null) {
            int curPos = getPosition(layoutAnchorView);
            // Reason 2 marks a target position or a jump over more than one item
            int updateReason;
            if (!targetBool && Math.abs(currentPosition - curPos) <= 1) {
                // Example: with currentPosition 3 and curPos 4 the reason is 1 if the previous
                // scroll state was not idle and 0 otherwise; curPos 6, or a served target, gives
                // 2. On the first layout currentPosition is -1 and curPos 0 differs by 1, so the
                // reason is not 2.
                updateReason = prevScrollState != currentScrollState ? 1 : 0;
            } else {
                updateReason = 2;
            }
            updateCurrentPositionAndNotify(layoutAnchorView, curPos, updateReason);
        }
    }

    private void fillFullFromDown(RecyclerView.Recycler recycler) {
        // Lays out the last two items bottom-up from the parent's bottom edge, or only one if the
        // adapter has one item. With height 1800, defaultViewHeight 1000 and no insets, the last
        // item gets 800..1800 and the one before it -200..800.
        int anchorTop = getHeight();

        View viewForPosition;
        int initialPosition = getItemCount() - 1;
        int minPosition = Math.max(0, initialPosition - 1);
        for (int i = initialPosition; i >= minPosition; i--) {
            viewForPosition = recycler.getViewForPosition(i);
            // Index 0 keeps the children in ascending adapter order while the loop walks downward.
            addView(viewForPosition, 0);
            measureChildWithMargins(viewForPosition, 0, 0);

            // Lay out above the previous view
            int leftPos = 0;
            int height = defaultViewHeight;
            int dw = getTopDecorationHeight(viewForPosition) +
                    getBottomDecorationHeight(viewForPosition);

            int rightPos = getWidth();
            int bottomDecoration = anchorTop;
            layoutDecorated(viewForPosition, leftPos, bottomDecoration - height - dw,
                    rightPos, bottomDecoration);

            PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(viewForPosition);
            holder.turnBrightModeOn(defaultViewHeight);
            anchorTop = getDecoratedTop(viewForPosition);
        }
    }

    private void fillFullFromRight(RecyclerView.Recycler recycler) {
        // Horizontal counterpart: the last item ends at the right edge and the one before it sits
        // a full width to its left; top and bottom put the vertical insets outside the parent.
        int anchorLeft = getWidth();

        View viewForPosition;
        int initialPosition = getItemCount() - 1;
        int minPosition = Math.max(0, initialPosition - 1);
        for (int i = initialPosition; i >= minPosition; i--) {
            viewForPosition = recycler.getViewForPosition(i);
            addView(viewForPosition, 0);
            measureChildWithMargins(viewForPosition, 0, 0);

            // Lay out left of the previous view
            int leftPos = anchorLeft - getWidth();
            int height = getHeight();
            int dh = getBottomDecorationHeight(viewForPosition);

            int rightPos = anchorLeft;
            int bottomDecoration = height + dh;
            layoutDecorated(viewForPosition, leftPos, -getTopDecorationHeight(viewForPosition),
                    rightPos, bottomDecoration);

            PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(viewForPosition);
            holder.turnBrightModeOn(defaultViewHeight);
            anchorLeft = getDecoratedLeft(viewForPosition);
        }
    }

    private void fillLeft(RecyclerView.Recycler recycler, View anchor, int anchorPos) {
        int anchorLeft = 0;
        if (anchor != null) {
            anchorLeft = getDecoratedLeft(anchor);
        }
        if (anchor != null) {
            anchorPos = getPosition(anchor);
        }
        // Nothing is added when the anchor is already a full page off to the left, is item 0, or
        // has no position.
        if (anchorLeft <= -getWidth() || anchorPos == 0 || anchorPos == RecyclerView.NO_POSITION) {
            return;
        }

        View view;
        int initialPosition = anchorPos - 1;
        int minPosition = Math.max(0, initialPosition);
        // minPosition equals initialPosition, so only the single item before the anchor is added.
        for (int i = initialPosition; i >= minPosition; i--) {
            view = recycler.getViewForPosition(i);
            addView(view, i);
            measureChildWithMargins(view, 0, 0);

            // The insets are pushed outside, so the page itself spans exactly anchorLeft -
            // getWidth() to anchorLeft, and 0 to getHeight().
            int leftPos = anchorLeft - getWidth() - getLeftDecorationWidth(view);
            int topPos = -getTopDecorationHeight(view);
            int rightPos = anchorLeft + getRightDecorationWidth(view);
            int bottomPos = getHeight() + getBottomDecorationHeight(view);
            layoutDecorated(view, leftPos, topPos, rightPos, bottomPos);

            PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(view);
            holder.turnFullModeOn();
            anchorLeft = getDecoratedLeft(view);
        }
    }

    private void fillUp(RecyclerView.Recycler recycler, View anchor, int anchorPos) {
        int anchorTop = 0;
        if (anchor != null) {
            anchorTop = getDecoratedTop(anchor);
        }
        if (anchor != null) {
            anchorPos = getPosition(anchor);
        }
        // Stops when the anchor's top is at least one card height above the parent, when it is
        // item 0, or when it has no position; as in fillLeft, only the one preceding item is
        // added.
        if (anchorTop <= -defaultViewHeight || anchorPos == 0 || anchorPos == RecyclerView.NO_POSITION) {
            return;
        }
        View view;
        int anchorViewIndex = 0;
        // When the anchor is not a child, as after detachAndScrapAttachedViews, anchorViewIndex
        // stays 0 and index becomes -1, which addView treats as an append; fillUp runs before
        // fillDown, so the preceding item still comes first.
        if (anchor != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (anchor == v) {
                    anchorViewIndex = i;
                }
            }
        }

        int initialPosition = anchorPos - 1;
        int minPosition = Math.max(0, initialPosition);
        for (int i = initialPosition; i >= minPosition; i--) {
            int index = anchorViewIndex - (initialPosition - i) - 1;
            view = recycler.getViewForPosition(i);
            addView(view, index);
            measureChildWithMargins(view, 0, 0);

            // Lay out above the anchor
            int leftPos = 0;
            int height = defaultViewHeight;
            int dw = getTopDecorationHeight(view) +
                    getBottomDecorationHeight(view);

            int rightPos = getWidth();
            int bottomDecoration = anchorTop;
            // The card ends at the anchor's top; its decorated height is defaultViewHeight plus
            // insets, so the view itself is exactly defaultViewHeight tall. With anchorTop 0,
            // height 1000 and no insets it spans -1000..0.
            layoutDecorated(view, leftPos, bottomDecoration - height - dw, rightPos, bottomDecoration);

            PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(view);
            holder.turnBrightModeOn(defaultViewHeight);
            anchorTop = getDecoratedTop(view);
        }
    }

    private void fillRight(RecyclerView.Recycler recycler, View anchor, int anchorPos) {
        int anchorLeft = 0;
        View view;
        if (anchor != null) {
            anchorLeft = getDecoratedLeft(anchor);
            anchorPos = getPosition(anchor);

            // An anchor without a position restarts the fill from item 0.
            anchorPos = anchorPos == RecyclerView.NO_POSITION ? 0 : anchorPos;
        }

        int initialPosition = anchorPos;
        // At most three pages are added, the anchor and the two after it, clamped to the last
        // item: anchor 5 with 7 items adds 5 and 6.
        int maxPosition = Math.min(initialPosition + 2, getItemCount() - 1);
        for (int i = initialPosition; i <= maxPosition; i++) {
            view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);

            // As in fillLeft, the page covers anchorLeft to anchorLeft + getWidth(), and the next
            // page starts after this one's right inset.
            int leftPos = anchorLeft - getLeftDecorationWidth(view);
            int topPos = -getTopDecorationHeight(view);
            int rightPos = anchorLeft + getWidth() + getRightDecorationWidth(view);
            int bottomPos = getHeight() + getBottomDecorationHeight(view);
            layoutDecorated(view, leftPos, topPos, rightPos, bottomPos);

            PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(view);
            holder.turnFullModeOn();
            anchorLeft = getDecoratedRight(view);
        }
    }

    private void fillDown(RecyclerView.Recycler recycler, View anchor, int anchorPos) {
        int anchorTop = 0;
        View view;
        if (anchor != null) {
            anchorTop = getDecoratedTop(anchor);
            anchorPos = getPosition(anchor);

            anchorPos = anchorPos == RecyclerView.NO_POSITION ? 0 : anchorPos;
        }

        int itemCount = getItemCount();
        // The last item is aligned to the bottom of the parent
        if (anchorPos == itemCount - 1 && itemCount > 1) {
            // The last item is placed alone and bottom-aligned, matching the last-item rule of
            // onLayoutChildren: with getHeight() 1800 and defaultViewHeight 1000 it spans
            // 800..1800.
            view = recycler.getViewForPosition(anchorPos);
            addView(view);
            measureChildWithMargins(view, 0, 0);

            int leftPos = 0;
            int height = defaultViewHeight;
            int dw = getTopDecorationHeight(view) +
                    getBottomDecorationHeight(view);

            int rightPos = getWidth();
            int bottomDecoration = getHeight();
            layoutDecorated(view, leftPos, bottomDecoration - height - dw, rightPos, bottomDecoration);
        } else {
            int initialPosition = anchorPos;
            // Up to three cards from anchorPos downward, each starting at the previous card's
            // decorated bottom: anchor 5 with 20 items adds 5, 6 and 7.
            int maxPosition = Math.min(initialPosition + 2, itemCount - 1);
            for (int i = initialPosition; i <= maxPosition; i++) {
                view = recycler.getViewForPosition(i);
                addView(view);
                measureChildWithMargins(view, 0, 0);

                int leftPos = 0;
                int height = defaultViewHeight;
                int dw = getTopDecorationHeight(view) +
                        getBottomDecorationHeight(view);

                int rightPos = getWidth();
                // With anchorTop 0, defaultViewHeight 1000 and no insets the cards span 0..1000,
                // 1000..2000 and 2000..3000.
                int bottomDecoration = height + anchorTop + dw;
                layoutDecorated(view, leftPos, anchorTop, rightPos, bottomDecoration);

                PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(view);
                holder.turnBrightModeOn(defaultViewHeight);
                anchorTop = getDecoratedBottom(view);
            }
        }
    }

    /**
     * Update scale and pivot of the view from the scale matrix of the parent.
     */
    final void updateViewScale(View view) {
        // Nothing is done for a null view or while no parent is attached.
        if (view == null || phlickView == null) {
            return;
        }

        PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(view);
        // First-section cards take their matrix from getSectionScaleMatrix and all others from
        // getScaleMatrix, both computed from the view's current undecorated bounds.
        if (holder.isFirstSectionView()) {
            phlickView.getSectionScaleMatrix(
                    view.getLeft(),
                    view.getTop(),
                    view.getRight(),
                    view.getBottom(),
                    scaleMatrix);
        } else {
            phlickView.getScaleMatrix(
                    view.getLeft(),
                    view.getTop(),
                    view.getRight(),
                    view.getBottom(),
                    scaleMatrix);
        }

        // Indices 0, 4, 2 and 5 of the 3x3 matrix values are the x scale, y scale, x translation
        // and y translation.
        scaleMatrix.getValues(scaleValues);

        // Fit current scale model
        float scaleX = scaleValues[0];
        float scaleY = scaleValues[4];
        float translationX = scaleValues[2];
        float translationY = scaleValues[5];
        // Negative scales are clamped to 0, so a view can shrink to nothing but never flip.
        view.setScaleX(Math.max(0, scaleX));
        view.setScaleY(Math.max(0, scaleY));
        // A scale s about pivot p leaves a translation t = p(1 - s), so p = t / (1 - s): scale 0.5
        // with translation 100 gives pivot 200. With scale 1 no pivot follows from the
        // translation, and 0 is used.
        view.setPivotX(scaleX != 1.0f ? translationX / (1 - scaleX) : 0);
        view.setPivotY(scaleY != 1.0f ? translationY / (1 - scaleY) : 0);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        // The listener hears every state, even with no children; the tracking below needs at least
        // one child.
        ScrollListener listener = scrollListener;
        if (listener != null) {
            listener.onScrollStateChanged(state);
        }

        if (getChildCount() == 0) {
            return;
        }

        // Collect state changes
        prevScrollState = currentScrollState;
        // These two values also feed the update reason in fill and the idle checks in
        // onLayoutChildren and onSingleTapDetected.
        currentScrollState = state;

        // Request a layout once scrolling has settled
        if ((prevScrollState == RecyclerView.SCROLL_STATE_SETTLING || prevScrollState == RecyclerView.SCROLL_STATE_DRAGGING)
                && currentScrollState == RecyclerView.SCROLL_STATE_IDLE) {
            // Going from drag or settle to idle requests a full layout, so the children are
            // rebuilt and the resting position is reported.
            forceLayout = true;
            requestLayout();
        }
        if (currentScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        boolean scrolledTo = false;

        // Snapping is skipped when the content already rests on a boundary: the last item is flush
        // with the end edge, or the first visible child starts exactly at 0.
        if (orientation == RecyclerView.VERTICAL) {
            View viewForPos = getChildAt(getChildCount() - 1);
            boolean lastViewVisible = getPosition(viewForPos) == getItemCount() - 1
                    && getDecoratedBottom(viewForPos) == getHeight();

            if (lastViewVisible) {
                scrolledTo = true;
            } else {
                viewForPos = findFirstVisibleView();
                // Also counts as settled when no child overlaps the parent.
                if (viewForPos == null || getDecoratedTop(viewForPos) == 0) {
                    scrolledTo = true;
                }
            }
        } else {
            View viewForPos = getChildAt(getChildCount() - 1);
            boolean lastViewVisible = getPosition(viewForPos) == getItemCount() - 1
                    && getDecoratedRight(viewForPos) == getWidth();

            if (lastViewVisible) {
                scrolledTo = true;
            } else {
                viewForPos = findFirstVisibleView();
                if (viewForPos == null || getDecoratedLeft(viewForPos) == 0) {
                    scrolledTo = true;
                }
            }
        }

        if (scrolledTo) {
            return;
        }

        View firstView = findFirstVisibleView();
        if (firstView == null) {
            return;
        }

        // View could be already recycled
        int pos = getPosition(firstView);
        // A negative position means the view no longer maps to an item, so a fresh layout is
        // requested instead of a snap.
        if (pos < 0) {
            requestLayout();
            return;
        }

        // Snap to the next item when more than half of the first view is scrolled out
        if (orientation == RecyclerView.HORIZONTAL) {
            // More than half scrolled out moves on to the next page: left -600 on width 1000 gives
            // 0.6 and snaps to pos + 1, clamped to the last item; 0.4 snaps back to pos.
            float scrollFraction = (float) -firstView.getLeft() / firstView.getWidth();
            if (scrollFraction > 0.5f) {
                pos = Math.min(pos + 1, getItemCount() - 1);
                phlickView.smoothScrollToPosition(pos);
            } else {
                phlickView.smoothScrollToPosition(pos);
            }
        } else {
            int top = getDecoratedTop(firstView);
            int height = getDecoratedBottom(firstView) - top;
            // Uses the decorated height, so insets count towards the half: top -300 with height
            // 1000 gives 0.3 and snaps back.
            float scrollFraction = (float) -top / height;

            if (scrollFraction > 0.5f) {
                pos = Math.min(pos + 1, getItemCount() - 1);
                phlickView.smoothScrollToPosition(pos);
            } else {
                phlickView.smoothScrollToPosition(pos);
            }
        }
    }

    /**
     * Send callback about current position.
     *
     * @param position     current position for view
     * @param updateReason 0, 1 or 2, passed to the listener as is
     */
    private void updateCurrentPositionAndNotify(View nextView, int position, int updateReason) {
        // A message is posted only when the position changes, so repeated fills on the same card
        // notify once.
        if (currentPosition != position) {
            currentPosition = position;
            // arg1 holds the position, arg2 the reason, and obj the view whose position the
            // handler resolves again.
            Message msg = mainHandler.obtainMessage(1, currentPosition, updateReason, nextView);
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * Get first visible view
     */
    public View findFirstVisibleView() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            // A child counts as visible if any part of its undecorated bounds overlaps the parent;
            // children are checked in order, so a partly scrolled-out earlier child wins.
            Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            boolean inViewport = r.intersect(0, 0, phlickView.getWidth(), phlickView.getHeight());

            if (inViewport) {
                return v;
            }
        }
        return null;
    }

    /**
     * Prepares scroll for desired position
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // No smooth scroll is started while a transition animates.
        if (transitionAnimator != null) {
            return;
        }

        boolean onScreen = false;
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (position == getPosition(v)) {
                onScreen = true;
                break;
            }
        }

        // When the target is not a child, views for it are first added next to the current ones,
        // so the scroller finds it on screen. A null anchor gives NO_POSITION from getPosition,
        // which sends each non-negative target through the forward branch.
        if (!onScreen) {
            View anchor = findLayoutAnchorView();
            int anchorPos = getPosition(anchor);
            // Position is not visible, create it and replace
            if (orientation == RecyclerView.VERTICAL) {
                RecyclerView.Recycler recycler = phlickView.getRecycler();

                if (position > anchorPos) {
                    int startPosition = position;
                    // The last item is added together with its predecessor: with 10 items a
                    // request for 9 adds 8 and 9 below the last child; other requests add the
                    // target and the item after it.
                    if (position >= getItemCount() - 1) {
                        startPosition = position - 1;
                    }
                    View lastViewOnScreen = getChildAt(getChildCount() - 1);
                    int anchorTop = lastViewOnScreen == null ? 0 : getDecoratedBottom(lastViewOnScreen);
                    for (int i = startPosition; i <= startPosition + 1 && i >= 0 && i < getItemCount(); i++) {
                        View viewForPosition = null;
                        try {
                            viewForPosition = recycler.getViewForPosition(i);
                        } catch (IndexOutOfBoundsException e) {
                            // Adding stops when the recycler cannot supply a view for the index.
                            break;
                        }
                        addView(viewForPosition);
                        measureChildWithMargins(viewForPosition, 0, 0);

                        // Lay out below the last view
                        int leftPos = 0;
                        int height = defaultViewHeight;
                        int dw = getTopDecorationHeight(viewForPosition) +
                                getBottomDecorationHeight(viewForPosition);

                        int rightPos = getWidth();
                        int bottomDecoration = height + anchorTop + dw;

                        layoutDecorated(viewForPosition, leftPos, anchorTop, rightPos, bottomDecoration);
                        PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(viewForPosition);
                        holder.turnBrightModeOn(defaultViewHeight);
                        anchorTop = getDecoratedBottom(viewForPosition);
                    }
                } else {
                    int startPosition = position;
                    // Item 0 is added together with item 1: a request for 0 adds 1 and then 0
                    // above the first child; other requests add the target and then its
                    // predecessor.
                    if (position <= 0) {
                        startPosition = position + 1;
                    }
                    int anchorTop = getDecoratedTop(getChildAt(0));
                    View viewForPosition = null;
                    for (int i = startPosition; i >= startPosition - 1; i--) {
                        viewForPosition = recycler.getViewForPosition(i);
                        addView(viewForPosition, 0);
                        measureChildWithMargins(viewForPosition, 0, 0);

                        // Lay out above the first view
                        int leftPos = 0;
                        int height = defaultViewHeight;
                        int dw = getTopDecorationHeight(viewForPosition) +
                                getBottomDecorationHeight(viewForPosition);

                        int rightPos = getWidth();
                        int bottomDecoration = anchorTop;
                        layoutDecorated(viewForPosition, leftPos, bottomDecoration - height - dw,
                                rightPos, bottomDecoration);

                        ((PhlickViewHolder) phlickView.getChildViewHolder(viewForPosition)).turnBrightModeOn(defaultViewHeight);
                        anchorTop = getDecoratedTop(viewForPosition);
                    }
                }
            } else {
                RecyclerView.Recycler recycler = phlickView.getRecycler();

                if (position > anchorPos) {
                    // Horizontally only the target page itself is added, directly right of the
                    // last child here, or left of the first child in the other branch.
                    int anchorLeft = 0;
                    View viewForPosition;
                    int childCount = getChildCount();
                    View lastViewOnScreen = getChildAt(childCount - 1);
                    anchorLeft = getDecoratedRight(lastViewOnScreen);

                    viewForPosition = recycler.getViewForPosition(position);
                    addView(viewForPosition);
                    measureChildWithMargins(viewForPosition, 0, 0);

                    int leftPos = anchorLeft - getLeftDecorationWidth(viewForPosition);
                    int topPos = -getTopDecorationHeight(viewForPosition);
                    int rightPos = anchorLeft + getWidth() + getRightDecorationWidth(viewForPosition);
                    int bottomPos = getHeight() + getBottomDecorationHeight(viewForPosition);
                    layoutDecorated(viewForPosition, leftPos, topPos, rightPos, bottomPos);
                    PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(viewForPosition);
                    holder.turnFullModeOn();
                } else {
                    int anchorLeft = 0;
                    View viewForPosition;
                    View firstViewOnScreen = getChildAt(0);
                    anchorLeft = getDecoratedLeft(firstViewOnScreen);

                    viewForPosition = recycler.getViewForPosition(position);
                    addView(viewForPosition, 0);
                    measureChildWithMargins(viewForPosition, 0, 0);

                    int leftPos = anchorLeft - getWidth() - getLeftDecorationWidth(viewForPosition);
                    int topPos = -getTopDecorationHeight(viewForPosition);
                    int rightPos = anchorLeft + getRightDecorationWidth(viewForPosition);
                    int bottomPos = getHeight() + getBottomDecorationHeight(viewForPosition);
                    layoutDecorated(viewForPosition, leftPos, topPos, rightPos, bottomPos);

                    PhlickViewHolder holder = (PhlickViewHolder) phlickView.getChildViewHolder(viewForPosition);
                    holder.turnFullModeOn();
                }
            }
        }

        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {

                if (PhlickLayoutManagerNewGen.this.getChildCount() == 0) {
                    return null;
                }

                // The direction is taken relative to the first child: targets before it scroll
                // backward (-1), all others forward.
                final int firstChildPos = getPosition(getChildAt(0));
                final int direction = targetPosition < firstChildPos ? -1 : 1;
                if (orientation == RecyclerView.HORIZONTAL) {
                    return new PointF(direction, 0);
                } else {
                    return new PointF(0, direction);
                }
            }

            @Override
            protected int getVerticalSnapPreference() {
                // Vertically the target's top is aligned with the parent's top, the resting state
                // that onScrollStateChanged treats as settled.
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /**
     * Prepares bind for desired position. Cleans up transactions and scroll offsets
     * for correct behaviour of fill method.
     */
    @Override
    public void scrollToPosition(int position) {
        // Just a guard of invalid states
        int itemCount = getItemCount();
        // Out-of-range requests are dropped and leave the current target unchanged.
        if (position < 0 || position >= itemCount) {
            return;
        }
        // The target is only recorded here; onLayoutChildren aligns or rebuilds around it and
        // resets it.
        targetPosition = position;
        requestLayout();
    }

    /** Swipes page one card at a time, except while a transition between browse and full view runs. */
    @Override
    public boolean isSwipeEnabled() {
        // transitionInfo stays set until the layout pass after the animation, so swipes stay off
        // until that pass too.
        return transitionInfo == null;
    }

    @Override
    public void onSwipeLeft() {
        View currentFocusView = findFirstVisibleView();

        // Moves to the item after the first visible one; posting on the next animation frame runs
        // the scroll after the current touch handling, and ScrollRunnable clamps values past the
        // end.
        if (currentFocusView != null) {
            int adapterPos = getPosition(currentFocusView);
            ViewCompat.postOnAnimation(phlickView, new PhlickLayoutManagerNewGen.ScrollRunnable(adapterPos + 1));
        }
    }

    @Override
    public void onSwipeRight() {
        View currentFocusView = findFirstVisibleView();

        if (currentFocusView != null) {
            int adapterPos = getPosition(currentFocusView);
            // The first visible child is the leftmost one touching the parent, so when a previous
            // page is partly visible this scrolls back to it, and otherwise it settles the current
            // page.
            ViewCompat.postOnAnimation(phlickView, new PhlickLayoutManagerNewGen.ScrollRunnable(adapterPos));
        }
    }

    @Override
    public void onSwipeTop() {
        View currentFocusView = findFirstVisibleView();
        if (currentFocusView != null) {
            int adapterPos = getPosition(currentFocusView);
            // Vertical counterpart of onSwipeRight: the target is the first visible card.
            ViewCompat.postOnAnimation(phlickView, new PhlickLayoutManagerNewGen.ScrollRunnable(adapterPos));
        }
    }

    @Override
    public void onSwipeBottom() {
        View currentFocusView = findFirstVisibleView();

        if (currentFocusView != null) {

            int adapterPos = getPosition(currentFocusView);
            // Vertical counterpart of onSwipeLeft: the target is the card after the first visible
            // one.
            ViewCompat.postOnAnimation(phlickView, new PhlickLayoutManagerNewGen.ScrollRunnable(adapterPos + 1));
        }
    }

    /**
     * Starts the transition to full mode for the card under the tap point,
     * only in vertical orientation while idle.
     *
     * @param x tap x coordinate
     * @param y tap y coordinate
     */
    public void onSingleTapDetected(int x, int y) {
        // Taps are ignored in page mode and while scrolling, so a drag or fling never opens a
        // card.
        if (orientation != RecyclerView.VERTICAL || currentScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        View v = null;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int l = child.getLeft();
            int r = child.getRight();
            int t = child.getTop();
            int b = child.getBottom();

            // The hit test uses undecorated bounds with inclusive edges; the first matching child
            // in child order wins, so a tap exactly on a shared edge picks the earlier one.
            if (l <= x && x <= r && t <= y && y <= b) {
                v = child;
                break;
            }
        }

        if (v != null) {
            startTransitionToFull(v);
        }
    }

    private void startTransitionToFull(final View anchor) {
        // Intercept event, user can't read this yet
        if (transitionToFullIntercept(anchor)) {
            return;
        }

        TransitionListener listener = transitionListener;
        if (listener != null) {
            listener.onTransitionToFull(300L);
        }

        transitionInfo = null;

        final ValueAnimator transitionAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        setTransitionAnimator(transitionAnimator);

        transitionInfo = new PhlickLayoutManagerNewGen.TransitionInfo();
        transitionInfo.anchorView = anchor;
        RecyclerView.ViewHolder vh = phlickView.getChildViewHolder(anchor);

        PhlickViewHolder phlickVH = (PhlickViewHolder) vh;
        transitionInfo.holder = phlickVH;
        // Bright-to-full progress runs from 0 up to 1 as the card grows into a page.
        transitionInfo.brightToFullStart = 0;
        transitionInfo.brightToFullDistance = 1;

        int anchorTop = getDecoratedTop(anchor);
        // The anchor's view moves to top 0 and bottom phlickView.getHeight(), with its insets
        // outside. With anchorTop 400, bottom 1400, height 1800 and no insets: movementY1 is -400
        // and movementY2 is 400, so the card grows to 0..1800.
        int movementY1 = -getTopDecorationHeight(anchor) - anchorTop;
        int initialBottom = getDecoratedBottom(anchor);
        int movementY2 = phlickView.getHeight() + getBottomDecorationHeight(anchor) - initialBottom;

        int childCount = getChildCount();
        transitionInfo.transitions = new ArrayList<>(childCount);

        boolean found = false;
        // Children above the anchor that still reach into the parent move up with its top, and
        // children below it that start inside the parent move down with its bottom, so both leave
        // the screen as the anchor expands; children already off screen get no entry.
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);

            if (v == anchor) {
                PhlickLayoutManagerNewGen.ViewTransition transInfo = new PhlickLayoutManagerNewGen.ViewTransition();
                transInfo.view = v;
                transInfo.initialTop = anchorTop;
                transInfo.distanceTop = movementY1;
                transInfo.initialBottom = initialBottom;
                transInfo.distanceBottom = movementY2;

                transitionInfo.transitions.add(transInfo);
                found = true;
            } else {
                if (found) {
                    if (getDecoratedTop(v) <= getHeight()) {
                        PhlickLayoutManagerNewGen.ViewTransition transInfo = new PhlickLayoutManagerNewGen.ViewTransition();
                        transInfo.view = v;
                        transInfo.initialTop = getDecoratedTop(v);
                        transInfo.distanceTop = movementY2;
                        transInfo.initialBottom = getDecoratedBottom(v);
                        transInfo.distanceBottom = movementY2;

                        transitionInfo.transitions.add(transInfo);
                    }
                } else {
                    if (getDecoratedBottom(v) >= 0) {
                        PhlickLayoutManagerNewGen.ViewTransition transInfo = new PhlickLayoutManagerNewGen.ViewTransition();
                        transInfo.view = v;
                        transInfo.initialTop = getDecoratedTop(v);
                        transInfo.distanceTop = movementY1;
                        transInfo.initialBottom = getDecoratedBottom(v);
                        transInfo.distanceBottom = movementY1;

                        transitionInfo.transitions.add(transInfo);
                    }
                }
            }
        }

        transitionAnimator.setDuration(300L);
        transitionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float multiplier = (Float) animation.getAnimatedValue();
                if (transitionInfo == null) {
                    throw new IllegalStateException("transitionInfo is null");
                }

                float progress = multiplier;
                int leftOffset = getWidth();
                for (PhlickLayoutManagerNewGen.ViewTransition tran : transitionInfo.transitions) {
                    int top = (int) (tran.initialTop + tran.distanceTop * progress);
                    int bottom = (int) (tran.initialBottom + tran.distanceBottom * progress);
                    layoutDecorated(tran.view, -getLeftDecorationWidth(tran.view), top,
                            leftOffset + getRightDecorationWidth(tran.view), bottom);

                    updateViewScale(tran.view);

                    if (tran.view == transitionInfo.anchorView) {
                        transitionInfo.holder.setBrightToFullTransition(
                                transitionInfo.brightToFullStart + transitionInfo.brightToFullDistance * progress,
                                tran.view.getHeight());
                    }
                }
            }
        });
        transitionAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // As in setOrientation, the animator is cleared first so the layout below
                // proceeds; that pass fills pages to the left and right of
                // transitionInfo.anchorView.
                setTransitionAnimator(null);
                if (orientation == RecyclerView.VERTICAL) {
                    orientation = RecyclerView.HORIZONTAL;
                    OnOrientationChangeListener listener = mOnOrientationChangeListener;
                    if (listener != null) {
                        listener.onOrientationChanged(false);
                    }

                    transitionInfo.holder.turnFullModeOn();
                    requestLayout();
                }
            }
        });

        transitionAnimator.start();
    }

    /**
     * @param anchor tapped view
     * @return true if the paywall was shown instead of the transition
     */
    private boolean transitionToFullIntercept(View anchor) {
        RecyclerView.ViewHolder vh = phlickView.getChildViewHolder(anchor);
        // Look for relevant phlick view holder
        if (vh instanceof PhlickViewHolder) {
            // Ad items, and items whose restriction code equals "free", always open; every other
            // item asks PaywallService whether the article limit for its section has been reached.
            NativeContentStub item = ((PhlickViewHolder) vh).getItem();
            // Ads article and free content do not have paywall
            if (item.isAdContent() || "free".equals(item.getContentRestrictionCode())) {
                return false;
            }
            // Show the paywall when the article limit is reached
            boolean atLimit = PaywallService.getInstance().isAtLimit(
                    item.getSectionId(),
                    new ArticleStub(item.getSectionId(), item.getContentUrl()));
            if (atLimit) {
                // When the limit is reached the paywall is shown and true is returned, so
                // startTransitionToFull stops before any animation is set up.
                RainbowApplication.getInstance().getPaywallConnector().showPaywall(phlickView.getContext());
            }
            return atLimit;
        }

        // Holders of other types never block the transition.
        return false;
    }

    void setTransitionAnimator(ValueAnimator transitionAnimator) {
        // Notifies only on an actual change: setting the same animator twice reports once, while
        // replacing one animator with another reports true again.
        if (this.transitionAnimator == transitionAnimator) {
            return;
        }
        this.transitionAnimator = transitionAnimator;
        transStateListener.onTransitionStateChanged(transitionAnimator != null);
    }

    @Override
    public int getPosition(View view) {
        // A null view maps to NO_POSITION, which smoothScrollToPosition and the fill methods rely
        // on.
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        int adapterPosition = super.getPosition(view);
        // When the layout position lies outside the current item range, the holder's item id is
        // looked up in the PhlickViewAdapter; with no adapter attached, NO_POSITION is returned.
        if (adapterPosition < 0 || adapterPosition >= getItemCount()) {
            final PhlickViewAdapter adapter = phlickView == null ?
                    null : (PhlickViewAdapter) phlickView.getAdapter();
            return adapter == null ? RecyclerView.NO_POSITION : adapter.findPositionForId(
                    phlickView.getChildViewHolder(view).getItemId());
        } else {
            return adapterPosition;
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Remove all children of the old adapter
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Removes from the last index down, so the remaining indices stay valid during
            // removal.
            removeViewAt(i);
        }
    }

    /**
     * Smooth scrolls the parent to the given position, clamped to the last item.
     */
    final class ScrollRunnable implements Runnable {
        private final int pos;

        public ScrollRunnable(int pos) {
            this.pos = pos;
        }

        public void run() {
            // Clamps requests past the end: with 10 items, a swipe from item 9 asks for 10 and
            // scrolls to 9.
            int factPos = Math.min(pos, getItemCount() - 1);
            PhlickView rv = phlickView;
            // The parent may have been detached by the time the frame runs.
            if (rv != null) {
                rv.smoothScrollToPosition(factPos);
            }
        }
    }

    /**
     * A simple class to contain variables for view transitions.
     */
    static final class ViewTransition {
        /**
         * Each edge is animated as initial + distance * progress, in the decorated coordinates
         * passed to layoutDecorated.
         */
        public int distanceBottom;
        public int distanceTop;
        public int initialBottom;
        public int initialTop;
        public View view;
    }

    /**
     * State of one transition: the anchor and its holder, the bright-to-full value as start plus
     * distance times progress, and the moves of each view. It lives until the first
     * onLayoutChildren after the animation has ended.
     */
    static final class TransitionInfo {
        public View anchorView;
        public int brightToFullDistance;
        public int brightToFullStart;
        public PhlickViewHolder holder;
        public ArrayList<ViewTransition> transitions;
    }

    /**
     * Called for immediate switches in setOrientation and at the end of either transition
     * animation.
     */
    interface OnOrientationChangeListener {

        /**
         * Called when orientation changed. Convenience method for contacting adapter.
         *
         * @param vertical true if orientation changed to vertical
         */
        void onOrientationChanged(boolean vertical);
    }

    /**
     * Driven only by setTransitionAnimator.
     */
    interface OnTransitionListener {

        /**
         * Called when transition status is changed.
         *
         * @param status if true transition start and if false transition end.
         */
        void onTransitionStateChanged(boolean status);
    }
}
