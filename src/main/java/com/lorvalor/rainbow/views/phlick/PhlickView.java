/*
 * A paging RecyclerView that lays out cards with PhlickLayoutManagerNewGen and switches between a
 * browse state (orientation 1) and a full state (orientation 0). The attribute constructors wire
 * up the layout manager, three item decorations and two listeners. The layout manager reports when
 * a transition starts and ends, and while one runs dispatchTouchEvent swallows every touch; it
 * also reports orientation changes, which are passed on to the view-state listener. Touch handling
 * records where the gesture went down, uses the dy/dx ratio of each move to set the layout
 * manager's blockedHorizontalScroll flag, and reports small-movement taps to the layout manager.
 */
package com.lorvalor.rainbow.views.phlick;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewPager;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.adapters.RecyclerViewFragmentAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PhlickView extends RecyclerViewPager implements IPhlickView {
    private PhlickSectionTopDecoration sectionDecoration;
    public PhlickLayoutManagerNewGen phlickLayoutManager;
    private SingleTapListener singleTapListener;
    private boolean isInTransition = false;
    /**
     * The layout manager keeps this in sync; while it is true, dispatchTouchEvent consumes every
     * event so no gesture starts in the middle of a transition.
     */
    private final PhlickLayoutManagerNewGen.OnTransitionListener transitionStateListener = new PhlickLayoutManagerNewGen.OnTransitionListener() {
        @Override
        public void onTransitionStateChanged(boolean isInTransition) {
            PhlickView.this.isInTransition = isInTransition;
        }
    };
    /**
     * Passes layout-manager orientation changes on to the view-state listener, if one is set; the
     * flag is true for browse.
     */
    private final PhlickLayoutManagerNewGen.OnOrientationChangeListener orientationChangeListener = new PhlickLayoutManagerNewGen.OnOrientationChangeListener() {

        @Override
        public void onOrientationChanged(boolean isBrowseView) {
            if (mOnViewStateChangedListener != null) {
                mOnViewStateChangedListener.onViewStateChangedListener(isBrowseView);
            }
        }
    };
    private OnViewStateChangedListener mOnViewStateChangedListener;
    private int shadowSize = 0;
    private int sectionsDivider = 0;
    private int brightsDivider = 0;
    /**
     * Where the current gesture went down; it is null until the first ACTION_DOWN, and MOVE and UP
     * handling is skipped while it is null.
     */
    private Point touchDownPoint;
    /**
     * Whether a mostly vertical move may still block horizontal scrolling in this gesture; DOWN
     * and UP reset it to true, and determineScrollBlock may clear it.
     */
    private boolean canBlock = false;
    private int touchSlop;

    /**
     * Unlike the attribute constructors, this one only calls super, so no layout manager,
     * decorations or touch slop are set up.
     */
    public PhlickView(final Context context) {
        super(context);
    }

    public PhlickView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhlickView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Touch slop bounds the movement that still counts as a tap in onTouchEvent.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The dimensions are read by index from the PhlickView styleable and default to 0 when the
        // attribute is absent.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PhlickView);
        shadowSize = a.getDimensionPixelSize(2, 0);
        sectionsDivider = a.getDimensionPixelSize(1, 0);
        brightsDivider = a.getDimensionPixelSize(0, 0);

        // This must be enabled for getChildDrawingOrder below to be consulted.
        setChildrenDrawingOrderEnabled(true);
        phlickLayoutManager = new PhlickLayoutManagerNewGen(context, 1, transitionStateListener);
        setLayoutManager(phlickLayoutManager);
        phlickLayoutManager.mOnOrientationChangeListener = orientationChangeListener;

        PhlickShadowDecorator shadowDecoration = new PhlickShadowDecorator();
        shadowDecoration.shadowWidth = shadowSize;

        Typeface franklinTypeface= Typeface.createFromAsset(context.getAssets(), "FranklinITCStd-Bold.otf");
        context.getResources().getDisplayMetrics();
        int headerTextSize= getResources().getDimensionPixelSize(R.dimen.phlick_header_text_height);
        int leftDrawableWidth= getResources().getDimensionPixelSize(R.dimen.phlick_header_drawable_width);
        int leftDrawableLeftMargin= getResources().getDimensionPixelSize(R.dimen.phlick_header_drawable_left_margin);
        float drawablePadding= getResources().getDimensionPixelSize(R.dimen.phlick_header_text_rect_computed_width);
        // Section headers use a bold typeface loaded from assets, black text and header sizes from
        // resources; getHeaderHeight later reads this decoration's height.
        sectionDecoration = new PhlickSectionTopDecoration(franklinTypeface, Color.BLACK, headerTextSize, leftDrawableWidth, leftDrawableLeftMargin, getResources().getColor(R.color.menu_bg_color_40pct), drawablePadding);

        // Decorations draw in the order they are added: shadow, then section headers, then
        // margins.
        addItemDecoration(shadowDecoration);
        addItemDecoration(sectionDecoration);

        PhlickMarginsDecoration marginDecoration = new PhlickMarginsDecoration();
        marginDecoration.brightsDivider = brightsDivider;

        addItemDecoration(marginDecoration);

        // With no item animator, adapter changes apply without change animations; fixed size means
        // content changes do not make this view re-measure its own size.
        setItemAnimator(null);
        setHasFixedSize(true);

    }


    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Null is rejected too, because instanceof is false for null.
        if (!(adapter instanceof PhlickViewAdapter)) {
            throw new IllegalArgumentException("adapter should be a PhlickViewAdapter");
        }
        super.setAdapter(adapter);
    }


    // orientation 1 is the browse view, 0 the full view
    public final void switchToBrowseView(final boolean animSmooth) {
        phlickLayoutManager.setOrientation(1, animSmooth);
    }

    public final void switchToFullView(final boolean animSmooth) {
        phlickLayoutManager.setOrientation(0, animSmooth);
    }

    @Override
    public final boolean isBrowseView() {
        return phlickLayoutManager.orientation == 1;
    }

    public final boolean isFullView() {
        return phlickLayoutManager.orientation == 0;
    }

    public int getCurrentViewState() {
        return phlickLayoutManager.orientation;
    }

    public int getSectionsDivider() {
        return sectionsDivider;
    }

    private static final String SUPER_STATE = PhlickView.class.getName() + ".superState";
    private static final String SAVED_STATE = PhlickView.class.getName() + ".savedState";

    @Override
    public Parcelable onSaveInstanceState() {
        // The state is wrapped in a Bundle under SUPER_STATE, plus the fragment adapter's saved
        // states under SAVED_STATE when that adapter is in use; onRestoreInstanceState expects
        // this layout.
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_STATE, superState);

        if (getAdapter() instanceof RecyclerViewFragmentAdapter) {
            RecyclerViewFragmentAdapter adapter = (RecyclerViewFragmentAdapter) getAdapter();
            bundle.putParcelableArrayList(SAVED_STATE, adapter.getSavedStates());
        }

        return bundle;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle did not come from onSaveInstanceState above, so it goes
        // straight to super.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;
        Parcelable superstate = bundle.getParcelable(SUPER_STATE);
        super.onRestoreInstanceState(superstate);
        if (getAdapter() instanceof RecyclerViewFragmentAdapter) {
            RecyclerViewFragmentAdapter adapter = (RecyclerViewFragmentAdapter) getAdapter();
            ArrayList<Parcelable> savedStates = bundle.getParcelableArrayList(SAVED_STATE);

            // Fragments whose tag carries the adapter's prefix are removed in one committed
            // transaction before the saved-state map is rebuilt.
            if (adapter.fragmentManager != null && adapter.fragmentManager.getFragments() != null) {
                //remove old fragments
                FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
                for (Fragment f : adapter.fragmentManager.getFragments())
                    if (f != null && f.getTag() != null
                            && f.getTag().startsWith("RecyclerViewFragmentAdapterfragTag:")) {
                        transaction.remove(f);
                    }
                transaction.commit();
            }

            // The map is rebuilt from scratch; each entry is a Bundle that holds the key string
            // and the Fragment.SavedState, and entries that are not Bundles are skipped.
            adapter.savedStates = new HashMap<>();
            for (Parcelable p : savedStates) {
                if (p instanceof  Bundle) {
                    Bundle b = (Bundle) p;
                    adapter.savedStates.put(b.getString(RecyclerViewFragmentAdapter.SAVED_STATES_KEY), (Fragment.SavedState) b.getParcelable(RecyclerViewFragmentAdapter.SAVED_STATES));
                }

            }
        }
    }

    /**
     * This runs before onInterceptTouchEvent and onTouchEvent, so during a transition no event
     * reaches children or the layout manager. On UP the horizontal-scroll block is cleared for the
     * next gesture.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isInTransition) {
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            phlickLayoutManager.blockedHorizontalScroll = false;
            canBlock = true;
        }

        return super.dispatchTouchEvent(ev);
    }




    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down point and canBlock are recorded here as well, because when a child consumes the
        // gesture, onTouchEvent may never see ACTION_DOWN.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            touchDownPoint = new Point(x, y);
            canBlock = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && touchDownPoint != null) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            if (Math.abs(x - touchDownPoint.x) < touchSlop && Math.abs(y - touchDownPoint.y) < touchSlop) {
            }

            final boolean result = super.onInterceptTouchEvent(ev);
            phlickLayoutManager.blockedHorizontalScroll = false;
            canBlock = true;
            return result;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && touchDownPoint != null) {
            determineScrollBlock(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public int getCurrentPosition(){
        return phlickLayoutManager.currentPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            touchDownPoint = new Point(x, y);
            canBlock = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && touchDownPoint != null) {
            //single tap detected
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            // A tap means the finger moved less than touchSlop on both axes. For example, with a
            // slop of 8, a drift of 5px in x and 3px in y still counts as a tap, while a 9px drift
            // does not.
            if (Math.abs(x - touchDownPoint.x) < touchSlop && Math.abs(y - touchDownPoint.y) < touchSlop) {

                phlickLayoutManager.onSingleTapDetected(x, y);
            }

            // Super handles the UP before the block flag and canBlock are reset for the next
            // gesture.
            final boolean result = super.onTouchEvent(ev);
            phlickLayoutManager.blockedHorizontalScroll = false;
            canBlock = true;
            return result;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && touchDownPoint != null) {
            determineScrollBlock(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Blocks horizontal scrolling when vertical travel is more than 5% of horizontal travel and
     * canBlock holds: dx=100 with dy=10 gives 0.1 and blocks, while dy=4 gives 0.04 and does not.
     * With dx=0 and dy>0 the float ratio is infinite and blocks; with both at 0 it is NaN and
     * takes the else branch. The else branch clears canBlock whenever the layout manager can
     * scroll horizontally, so a gesture that has gone horizontal stays unblocked until the next
     * DOWN or UP.
     */
    private void determineScrollBlock(MotionEvent ev) {
        final float actualDx = Math.abs(touchDownPoint.x - ev.getX());
        final float actualDy = Math.abs(touchDownPoint.y - ev.getY());
        if ((actualDy / actualDx) > 0.05f && canBlock) {
            phlickLayoutManager.blockedHorizontalScroll = true;
        } else {
            canBlock = !phlickLayoutManager.canScrollHorizontally();
            phlickLayoutManager.blockedHorizontalScroll = false;
        }
    }



    /**
     * Not calling super keeps RecyclerView's focus handling, which can scroll a newly focused
     * child into view, out of play.
     */
    @Override
    public void requestChildFocus(final View child, final View focused) {
        // ignore
    }

    /**
     * Reverses the drawing order so that child 0 is drawn last, on top; with 3 children, i=0 draws
     * child 2.
     */
    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        return childCount - i - 1;
    }

    /**
     * Cards start to shrink once their height reaches 60% of this view's height.
     */
    float getScaleThreshold() {
        return getHeight() * 0.6f;
    }

    /**
     * Reuses scaleMatrix after resetting it, or allocates a new matrix when none is given. Below
     * the threshold the scale stays 1; above it, scale = 1 - (viewH - 0.6H)/H, so with H=1000,
     * viewH=800 gives 0.8 and viewH=1000 gives 0.6. The pivot is ((dh-dw)/2, (viewH-h)/2).
     */
    final Matrix getScaleMatrix(int dw, int viewH, int dh, int h, Matrix scaleMatrix) {
        final Matrix matrix;
        if (scaleMatrix == null)
            matrix = new Matrix();
        else {
            matrix = scaleMatrix;
            matrix.reset();
        }
        final float start = getScaleThreshold();
        final float end = getHeight();
        float scale = 1.0f;
        if (viewH >= start) {
            scale = 1.0f - (viewH - start) / end;
        }
        final float px = (dh - dw) / 2f;
        final float py = (viewH - h) / 2f;
        matrix.setScale(scale, scale, px, py);
        return matrix;
    }

    /**
     * Section variant: the scale reaches 0.65 at full height. With H=1000 and a header height of
     * 100, the net upward shift at full height is 100*400/500 = 80px.
     */
    final Matrix getSectionScaleMatrix(int dw, int viewH, int dh, int h, Matrix scaleMatrix) {
        int top = getHeaderHeight();
        float delta = 0.65f;
        return getSectionGeneralScaleMatrix(delta, -top, (float)top, dw, viewH, dh, h, scaleMatrix);
    }

    /**
     * The scale falls linearly from 1 at the threshold to relativeScale at full height. The
     * vertical movement comes from the pivot: scaling by s about py adds py*(1-s) to every y, so
     * dividing by (1-s) makes the net shift translateYAtEnd*localH/(localEnd+shift). For example,
     * H=1000, relativeScale 0.65, translateYAtEnd -100, shift 100 and viewH 800 give localH 200,
     * scale 0.825, a pivot y of about -228.6 and a net shift of -40. At exactly the threshold the
     * scale is 1, and the guard avoids dividing by zero.
     */
    final Matrix getSectionGeneralScaleMatrix(float relativeScale, float translateYAtEnd, float shift, int dw, int viewH, int dh, int h, Matrix scaleMatrix) {
        final Matrix matrix;
        if (scaleMatrix == null)
            matrix = new Matrix();
        else {
            matrix = scaleMatrix;
            matrix.reset();
        }
        final float start = getScaleThreshold();
        final float end = getHeight();
        float scale = 1.0f;
        float translateY = 0;
        if (viewH >= start) {
            final float localEnd = end - start;
            final float localH = viewH - start;

            scale = (1.0f - (1.0f - relativeScale) * (localH / localEnd));
            translateY = scale == 1f ? 0f :(translateYAtEnd * (localH/(localEnd+shift))) / (1f - scale);
        }
        final float px = (dh - dw) / 2f;
        final float py = translateY;
        matrix.setScale(scale, scale, px, py);
        return matrix;
    }

    int getHeaderHeight() {
        return sectionDecoration.height;
    }

    public int getFirstVisiblePos() {
        return getChildAdapterPosition(phlickLayoutManager.findFirstVisibleView());
    }

    public View getFirstVisibleView() {
        return phlickLayoutManager.findFirstVisibleView();
    }

    /**
     * Walks the children in layout-manager order. At the first child that overlaps the bounds of
     * the layout manager's view, it returns the next child, or that same child if it is the last;
     * it returns null when no child overlaps.
     */
    public View getSecondVisibleView() {
        PhlickLayoutManagerNewGen phlickLayoutManager = this.phlickLayoutManager;
        final int childCount = phlickLayoutManager.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View view = phlickLayoutManager.getChildAt(i);
            final Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (rect.intersect(0, 0, phlickLayoutManager.phlickView.getWidth(), phlickLayoutManager.phlickView.getHeight())) {
                if (i + 1 < childCount)
                    return phlickLayoutManager.getChildAt(i + 1);
                else
                    return phlickLayoutManager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The item-change and scroll listeners are stored on the layout manager, which invokes them.
     */
    public void setOnItemChangeListener(OnItemChangeListener listener) {
        phlickLayoutManager.onPositionChangedListener = listener;
    }

    public OnViewStateChangedListener getOnViewStateChangedListener() {
        return mOnViewStateChangedListener;
    }

    public void setOnViewStateChangedListener(final OnViewStateChangedListener listener) {
        this.mOnViewStateChangedListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        phlickLayoutManager.scrollListener = listener;
    }

    public void setSingleTapListener(SingleTapListener listener) {
        this.singleTapListener = listener;
    }

    /** In full view the visible card scrolls its content to the top; in browse the list goes back to the first card. */
    public void scrollToTop() {
        View view = getFirstVisibleView();
        if (isFullView() && view != null && getChildViewHolder(view) instanceof PhlickViewHolder) {
            ((PhlickViewHolder) getChildViewHolder(view)).scrollToTop();
        } else {
            scrollToPosition(0);
        }
    }

    /**
     * Rebinds every item; it does nothing when there is no adapter.
     */
    public void refresh() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /** Back in full view returns to browse; otherwise it is not used here. */
    public boolean onBackPressed() {
        if (isFullView()) {
            switchToBrowseView(true);
            return true;
        }
        return false;
    }

    /** True when no view of the visible card can scroll further up. */
    public boolean isTopArticlePosition() {
        View view = getFirstVisibleView();
        return view == null || !canScrollUp(view);
    }

    /**
     * Depth-first: returns true as soon as this view or any of its descendants can scroll up
     * (direction -1).
     */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface SingleTapListener {
    }
}
