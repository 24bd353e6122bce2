/*
 * Places two children side by side and slides between them by changing this layout's own scrollX:
 * the phlick view at the left, and the saved container one full width to the right. Every touch
 * goes to a StateMachine that holds one of four states. The browse states claim mostly-horizontal
 * drags and flings to move the slider, while the full states pass touches straight to the
 * children. A transition asks the current state to deactivate and activates the next state only
 * when that state calls back. The saved full state reuses the phlick view with the saved articles
 * adapter, slides it in by translation, and keeps the live list position across the adapter swaps.
 */
package com.lorvalor.rainbow.views.phlick;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most public methods hand off to _phlickView; the ones that also consult or drive _stateMachine
 * keep the slider state in step with the phlick view.
 */
public class PhlickSavedSliderView extends FrameLayout implements IPhlickView {
    private final static String TAG = PhlickSavedSliderView.class.getSimpleName();

    /**
     * Resolved by id in onFinishInflate, which throws if it is absent; most methods below
     * dereference it without a check.
     */
    public PhlickView                         _phlickView;
    private View                              _savedNoContentView;
    private View                              _savedContainer;
    public StateMachine                       _stateMachine;
    private OnViewStateChangedListener        _phlickStateChangedListener;
    public SavedArticlesList                  _savedView;
    /**
     * Set by setAdapter and read by the saved full state and the position helpers, so setAdapter
     * must run before any transition into that state.
     */
    private PhlickSavedSliderAdapter          _adpater;
    /**
     * Recomputed on every layout pass: scrollX is kept between 0 and the view's own width, and at
     * the maximum the saved container fills the view.
     */
    private int                               _maxScrollX;
    private int                               _minScrollX;
    private TransitionListener                transitionListener;
    /**
     * Holds the phlick view's position while it shows the live adapter, so the position survives
     * being swapped to the saved adapter and back.
     */
    private int                               liveContentPosition          = 0;
    private OnScrollChangeListener _onScrollChangeListener;

    /**
     * applyLeftBounceAnimation uses four times this value, so each bounce waits 400 ms and then
     * runs for the 1000 ms duration below.
     */
    private static final long SHOW_ARTICLE_TOOLTIP_DELAY    = 100;
    private static final long SHOW_ARTICLE_TOOLTIP_DURATION = 1000;
    /**
     * Holds the tooltip bounce animators; any touch cancels every one of them and empties the list
     * before the touch is handled.
     */
    public final List< ObjectAnimator > cancelableByTouchAnimation = new ArrayList<>();

    public PhlickSavedSliderView(Context context) {
        super(context);
    }

    public PhlickSavedSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PhlickSavedSliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {

    }

    /**
     * The machine starts in PhlickBrowseState without calling activate, so no scroll animation
     * runs at startup.
     */
    @Override
    protected void onFinishInflate() {
        _phlickView         = (PhlickView) findViewById(R.id.phlickView);
        _savedView          = (SavedArticlesList) findViewById(R.id.savedView);
        _savedContainer     = findViewById(R.id.savedContainer);
        _savedNoContentView = findViewById(R.id.savedNoContentView);

        if (_phlickView == null) {
            throw new IllegalStateException("phlick view is missing");
        }
        _stateMachine = new StateMachine(getContext());
        _phlickView.setOnViewStateChangedListener(_phlickStateChangedInt);
        _savedView.setOnItemClickListener(_onSavedItemClickListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: a width of 1080 gives a scroll range of 0 to 1080, where 1080 shows only the
        // saved container.
        _minScrollX = 0;
        _maxScrollX = right - left;

        // The cast depends on the child params extending MarginLayoutParams, which
        // FrameLayout.LayoutParams does.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _phlickView.getLayoutParams();

        int width = right - left;
        int height = bottom - top;

        // The clamps stop oversized margins from giving a negative size: left and top never pass
        // the parent size, and right and bottom never fall before left and top. With width 1000,
        // margins of 20 and no padding, the child spans 20 to 980.
        int childLeft = Math.min(width, mlp.leftMargin + getPaddingLeft());
        int childTop = Math.min(height, mlp.topMargin + getPaddingTop());
        int childRight = Math.max(childLeft, width - mlp.rightMargin - getPaddingRight());
        int childBottom = Math.max(childTop, height - mlp.bottomMargin - getPaddingBottom());

        _phlickView.layout(childLeft, childTop, childRight, childBottom);


        // Same margin and padding clamps as above, then shifted by the width. With width 1000 and
        // margins of 20, the saved container spans 1020 to 1980.
        mlp = (ViewGroup.MarginLayoutParams) _savedContainer.getLayoutParams();

        childLeft = Math.min(width, mlp.leftMargin + getPaddingLeft());
        childTop = Math.min(height, mlp.topMargin + getPaddingTop());
        childRight = Math.max(childLeft, width - mlp.rightMargin - getPaddingRight());
        childBottom = Math.max(childTop, height - mlp.bottomMargin - getPaddingBottom());

        // the saved container sits one full width to the right of the phlick view
        _savedContainer.layout(width + childLeft, childTop, width + childRight, childBottom);
    }

    /**
     * The override cancels the bounce animations and then lets the current state decide; the full
     * states fall back to FrameLayout's normal dispatch, while the browse states may swallow the
     * gesture.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent event){
        cancelAnimationsByTouch();
        return _stateMachine.dispatchTouchEvent(event);
    }


    /**
     * Cancelling runs each animator's cancel callback, which resets that view's translationX to 0,
     * so a touch snaps the bouncing cards back in place.
     */
    private void cancelAnimationsByTouch() {
        for (ObjectAnimator animator: cancelableByTouchAnimation) {
            animator.cancel();
        }
        cancelableByTouchAnimation.clear();
    }

    /**
     * Any other adapter type throws. The saved-count callback below toggles between the list and
     * the empty message and sends the machine out of saved browse once nothing is saved.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (!(adapter instanceof PhlickSavedSliderAdapter)) throw new IllegalArgumentException("adapter must implement PhlickSavedSliderAdapter");
        _adpater = (PhlickSavedSliderAdapter) adapter;
        _adpater._savedCountListener = new PhlickSavedSliderAdapter.SavedCountListener() {
            @Override
            public void changeSavedCount(int savedCount, int allCount) {
                if (savedCount == 0) {
                    _savedView.setVisibility(View.INVISIBLE);
                    // With savedCount 0 and allCount 0 both views stay invisible; with savedCount
                    // 0 and allCount 5 the empty message shows.
                    _savedNoContentView.setVisibility(allCount == 0 ? View.INVISIBLE : View.VISIBLE);
                    // This only has an effect when the current state is saved browse, which then
                    // returns to phlick browse.
                    _stateMachine.onEmptySaved();
                }
                else{
                    _savedView.setVisibility(View.VISIBLE);
                    _savedNoContentView.setVisibility(View.INVISIBLE);
                }
            }
        };
        // The phlick view starts on the live adapter; only the saved full state swaps it to
        // _savedArticlesAdapter and back.
        _phlickView.setAdapter(_adpater._liveArticlesAdapter);
        _savedView.setAdapter(_adpater._savedArticlesListAdapter);

    }

    /**
     * This outer listener receives phlick browse and full changes forwarded by
     * _phlickStateChangedInt, and the saved full state reports to it when its slide-in ends or is
     * cancelled.
     */
    public void setOnViewStateChangedListener(OnViewStateChangedListener onViewStateChangedListener) {
        _phlickStateChangedListener = onViewStateChangedListener;
    }

    public void setOnItemChangeListener(OnItemChangeListener onItemChangeListener) {
        _phlickView.setOnItemChangeListener(onItemChangeListener);
    }

    @Override
    public boolean isBrowseView() {
        return _phlickView.isBrowseView();
    }

    public boolean isFullView() {
        return _phlickView.isFullView();
    }

    public void switchToBrowseView(boolean shouldAnimate) {
        _phlickView.switchToBrowseView(shouldAnimate);
    }

    public void switchToFullView(boolean shouldAnimate) {
        _phlickView.switchToFullView(shouldAnimate);
    }

    public int getCurrentPosition() {
        return _phlickView.getCurrentPosition();
    }

    public void scrollToPosition(int page) {
        _phlickView.scrollToPosition(page);
    }

    public void scrollToTop() {
        _phlickView.scrollToTop();
    }

    public void setScrollListener(ScrollListener scrollListener) {
        _phlickView.setScrollListener(scrollListener);
    }

    public void smoothScrollBy(int dx, int dy) {
        _phlickView.smoothScrollBy(dx, dy);
    }

    public void refresh() {
        _phlickView.refresh();
    }

    public boolean onBackPressed() {
        return _stateMachine.onBackPressed();
    }

    public boolean isMenuEnabled() {
        return _stateMachine.isMenuEnabled();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        if (_phlickView != null) {
            _phlickView.setHasFixedSize(hasFixedSize);
        }
    }

    public PhlickView getPhlickView() {
        return _phlickView;
    }

    public View getFirstVisibleView() {
        return _phlickView != null ? _phlickView.getFirstVisibleView() : null;
    }

    public View getSecondVisibleView() {
        return _phlickView != null ? _phlickView.getSecondVisibleView() : null;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this._onScrollChangeListener = onScrollChangeListener;
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Position 0 asks for phlick browse only while the phlick view is in browse mode, position 1
     * asks for saved browse, and other values do nothing. A request is also dropped when the
     * transition map has no such edge from the current state, for example saved browse requested
     * from phlick full.
     */
    public void setCurrentPage(int position) {
        if (position == 0 && _phlickView.isBrowseView()) {
            _stateMachine.onPhlickBrowseView();
        }
        if (position == 1) {
            _stateMachine.onSavedBrowseView();
        }
    }

    public void setSingleTapListener(PhlickView.SingleTapListener singleTapListener) {
        _phlickView.setSingleTapListener(singleTapListener);
    }

    /**
     * While the phlick view is browsing, this first brings the machine back to phlick browse,
     * whose activation animates scrollX to the phlick view's left edge.
     */
    public void smoothScrollToPosition(int page) {
        if (_phlickView.isBrowseView()) {
            _stateMachine.onPhlickBrowseView();
        }
        _phlickView.smoothScrollToPosition(page);
    }

    public boolean isSavedFullView() {
        return _stateMachine._current instanceof SavedFullViewState;
    }

    public boolean isSavedBrowseView() {
        return _stateMachine._current instanceof SavedBrowseViewState;
    }

    /**
     * In saved browse the result is true when the list's first attached child has a decorated top
     * of 0; in phlick browse it is true when the current position is 0; in every other state it is
     * false.
     */
    public boolean isTopOfBrowseView() {
        boolean result = false;
        if (_stateMachine._current instanceof  SavedBrowseViewState) {
            View v = _savedView.getChildAt(0);
            if (v != null) {
                int top = _savedView.getLayoutManager().getDecoratedTop(v);
                result = top == 0 ? true : false;
            }
        }

        if(_stateMachine._current instanceof PhlickBrowseState && !result) {
            int position = _phlickView.getCurrentPosition();
            result = position == 0 ? true : false;
        }

        return result;
    }

    /**
     * True only in one of the two full states, at position 0, when the phlick view also reports
     * the top article position.
     */
    public boolean isTopOfFirstFullView() {
        return (_stateMachine._current instanceof SavedFullViewState
                || _stateMachine._current instanceof PhlickFullState)
                    && _phlickView.getCurrentPosition() == 0
                    && _phlickView.isTopArticlePosition();
    }

    /**
     * Covers both kinds of swipe: the phlick RecyclerView being dragged, or a browse state that
     * has claimed the gesture for horizontal slider movement.
     */
    public boolean isSwiping() {
        boolean sliderSwiping = false;

        if (_stateMachine._current instanceof ScrollState) {
            sliderSwiping = ((ScrollState)_stateMachine._current).scrolling == 1;
        }

        return (_phlickView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)
                || sliderSwiping;

    }

    public void setSavedScrollListener(RecyclerView.OnScrollListener onScrollListener) {_savedView.setOnScrollListener(onScrollListener);}

    /**
     * The machine keeps this flag and passes it to each scroll state when it is activated, so the
     * setting survives state changes.
     */
    public void setSwipeEnable(boolean value) {
        _stateMachine.setScrollEnable(value);
    }

    /**
     * Only the exact resting position counts; any scrollX part way through a slide gives false.
     */
    public boolean isArticleMode() {
        return getScrollX() == 0;
    }

    /**
     * Returns true, and starts the two bounces, only when both the first and the second visible
     * article views exist.
     */
    public boolean showArticleToolTip() {
        boolean result = false;
        View firstArticleView = _phlickView.getFirstVisibleView();
        if (firstArticleView != null) {
            View secondArticleView = _phlickView.getSecondVisibleView();
            if (secondArticleView != null) {
                cancelableByTouchAnimation.clear();
                applyLeftBounceAnimation(firstArticleView);
                applyLeftBounceAnimation(secondArticleView);
                result = true;
            }
        }
        return result;
    }

    /**
     * Moves the view from 200 px left back to 0 with a bounce. The end and cancel callbacks both
     * restore translationX to 0, so the view never stays offset.
     */
    public void applyLeftBounceAnimation(final View view) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", -200, 0);
        anim.setDuration(SHOW_ARTICLE_TOOLTIP_DURATION);
        anim.setStartDelay(SHOW_ARTICLE_TOOLTIP_DELAY * 4);
        anim.setInterpolator(new BounceInterpolator());
        anim.addListener(new UIUtils.AnimatorCallback() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setTranslationX(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setTranslationX(0);
            }
        });

        anim.start();
        cancelableByTouchAnimation.add(anim);
    }

    /**
     * The listener is stored for SavedFullViewState's slide transitions and is also set on the
     * layout manager when it is a PhlickLayoutManagerNewGen.
     */
    public void setTransitionListener(TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
        if(_phlickView.getLayoutManager() instanceof PhlickLayoutManagerNewGen) {
            ((PhlickLayoutManagerNewGen) _phlickView.getLayoutManager()).transitionListener = transitionListener;
        }
    }

    /**
     * Shared contract of the machine and its states: the machine hands each of these calls to
     * _current.
     */
    public interface State {
        boolean dispatchTouchEvent(MotionEvent event);

        boolean onBackPressed();

        boolean isMenuEnabled();
    }

    /**
     * Moves between states only along edges in the transition map; an event with no edge from the
     * current state is ignored.
     */
    public class StateMachine implements State {
        /**
         * Event codes used as keys in each state's transition map.
         */
        private final static int EV_FULL_MODE   = 0;
        private final static int EV_BROWSE_MODE = 1;

        private final static int EV_SAVED_BROWSE = 2;
        private final static int EV_SAVED_FULL   = 3;

        public BaseState _current;
        /**
         * Keyed by state instance; none of the state classes shown override equals or hashCode, so
         * lookups match by identity.
         */
        private final Map<BaseState, Map<Integer, BaseState> > _transitionMap = new HashMap<>() ;
        private boolean scrollEnable = true;


        /**
         * Edges: phlick browse to phlick full or saved browse; phlick full to phlick browse; saved
         * browse to phlick browse or saved full; saved full to saved browse only.
         */
        public StateMachine(Context context) {

            final PhlickBrowseState phlickBrowseState  = new PhlickBrowseState(context);
            final PhlickFullState phlickFullState  = new PhlickFullState();
            final SavedBrowseViewState savedBrowseViewState = new SavedBrowseViewState(context);
            final SavedFullViewState   savedFullViewState   = new SavedFullViewState();


            Map<Integer, BaseState> m;

            //from phlick browse view
            m = new HashMap();
            m.put(EV_FULL_MODE, phlickFullState);
            m.put(EV_SAVED_BROWSE, savedBrowseViewState);
            _transitionMap.put(phlickBrowseState, m);

            //from phlick full view
            m = new HashMap();
            m.put(EV_BROWSE_MODE, phlickBrowseState);
            _transitionMap.put(phlickFullState, m);

            // from saved browse
            m = new HashMap();
            m.put(EV_BROWSE_MODE, phlickBrowseState);
            m.put(EV_SAVED_FULL, savedFullViewState);
            _transitionMap.put(savedBrowseViewState, m);


            //from saved full view
            m = new HashMap();
            m.put(EV_SAVED_BROWSE, savedBrowseViewState);
            _transitionMap.put(savedFullViewState, m);

            _current = phlickBrowseState;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return _current.dispatchTouchEvent(event);
        }

        public void onPhlickBrowseView() {
            onEvent(EV_BROWSE_MODE);
        }

        public void onPhlickFullView() {
            onEvent(EV_FULL_MODE);
        }

        public void onSavedBrowseView() {
            onEvent(EV_SAVED_BROWSE);
        }

        /**
         * The new state is activated from inside the deactivation callback. Three states call back
         * at once, but SavedFullViewState calls back only after its slide-out animation, so
         * _current stays on it until then.
         */
        private void onEvent(int event) {
            Map<Integer, BaseState> m = _transitionMap.get(_current);
            final BaseState state = (m == null ? null : m.get(event));
            if (state != null) {
                _current.deactivate(new DeactivatedListener() {
                    @Override
                    public void onDeactivated() {
                        activateState(state);
                    }
                });
            }
        }

        public void smoothScrollToPosition(int position) {

        }

        /**
         * activate runs before _current changes, so anything the activation triggers still sees
         * the previous state as current.
         */
        private void activateState(BaseState state) {
            state.activate();
            _current = state;
            if (_current instanceof ScrollState) {
                ((ScrollState)_current).setScrolEnable(scrollEnable);
            }
        }

        /**
         * The position is applied only when the transition finished at once, which is the case
         * from saved browse because its deactivate calls back right away; from any other state
         * nothing changes.
         */
        public void onSavedFullView(int position) {
            onEvent(EV_SAVED_FULL);
            if (_current instanceof SavedFullViewState) {
                ((SavedFullViewState)_current).setPosition(position);
            }
        }

        @Override
        public boolean onBackPressed() {
            return _current.onBackPressed();
        }

        @Override
        public boolean isMenuEnabled() {
            return _current != null ? _current.isMenuEnabled() : false;
        }

        public void onEmptySaved() {
            if (_current instanceof SavedBrowseViewState) {
                onEvent(EV_BROWSE_MODE);
            }
        }

        public void setScrollEnable(boolean value) {
            scrollEnable = value;
            if (_current instanceof ScrollState) {
                ((ScrollState)_current).setScrolEnable(scrollEnable);
            }
        }
    }

    /**
     * Each subclass's deactivate must eventually call the listener, or the machine never leaves
     * that state.
     */
    public abstract class BaseState implements State {
        abstract void activate();
        abstract void deactivate(DeactivatedListener deactivatedListener);
    }

    public class PhlickBrowseState extends ScrollState {
        public PhlickBrowseState(Context context) {
            super(context);
        }

        @Override
        void activate() {
            super.activate();
            // A velocity of 0 gives the fixed 300 ms scroll back to the phlick view's left edge.
            startAnimatedScrollXTo(_phlickView, 0);
            if (Log.isLoggable(TAG,Log.DEBUG)) {
                Log.d(TAG, "[d][psv] PhlickBrowseState activated");
            }
        }

        @Override
        void deactivate(DeactivatedListener deactivatedListener) {
            if (Log.isLoggable(TAG,Log.DEBUG)) {
                Log.d(TAG, "[d][psv] PhlickBrowseState deactivated");
            }
            deactivatedListener.onDeactivated();
        }

        /**
         * Runs when a scroll animation ends. Landing on the saved container moves the machine to
         * saved browse; landing on the phlick view needs no change.
         */
        @Override
        void onTargetView(View targetView) {
            if (targetView == _savedContainer) {
                _stateMachine.onSavedBrowseView();
            }
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }

        @Override
        public boolean isMenuEnabled() {
            return true;
        }
    }

    public class PhlickFullState extends BaseState {
        @Override
        void activate() {
            // Jumps straight to scrollX 0, with no animation, so the full phlick view is fully on
            // screen.
            PhlickSavedSliderView.this.setScrollX(0);
            if (Log.isLoggable(TAG,Log.DEBUG)) {
                Log.d(TAG, "[d][psv] PhlickFullState activated");
            }
        }

        @Override
        void deactivate(DeactivatedListener deactivatedListener) {
            if (Log.isLoggable(TAG,Log.DEBUG)) {
                Log.d(TAG, "[d][psv] PhlickFullState deactivated");
            }
            deactivatedListener.onDeactivated();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Calls FrameLayout's dispatch directly, so no slider swiping is possible in this
            // state.
            return PhlickSavedSliderView.super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onBackPressed() {
            return _phlickView.onBackPressed();
        }

        @Override
        public boolean isMenuEnabled() {
            return true;
        }
    }

    public class SavedBrowseViewState extends ScrollState {
        protected SavedBrowseViewState(Context context) {
            super(context);
        }

        @Override
        void onTargetView(View targetView) {
            if (targetView == _phlickView) {
                _stateMachine.onPhlickBrowseView();
            }
        }

        @Override
        void activate() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "SavedBrowseViewState activate");
            }
            // The animation starts before super.activate resets the scrolling flag; the target is
            // the saved container's left edge, one width plus its margin.
            startAnimatedScrollXTo(_savedContainer, 0);
            super.activate();
        }

        @Override
        void deactivate(DeactivatedListener deactivatedListener) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "SavedBrowseViewState deactivated");
            }
            deactivatedListener.onDeactivated();
        }

        @Override
        public boolean onBackPressed() {
            // Back always returns to phlick browse and always reports the press as handled.
            _stateMachine.onEvent(StateMachine.EV_BROWSE_MODE);
            return true;
        }

        @Override
        public boolean isMenuEnabled() {
            return true;
        }
    }

    /**
     * Lays the phlick view, now holding the saved articles, over the saved container. translationX
     * equal to one width lines it up with the container while scrollX is at the saved page, and
     * two widths put it fully off-screen to the right.
     */
    public class SavedFullViewState extends BaseState {
        private static final int DURATION = 500;
        private DeactivatedListener deactivatedListener;
        private int parentWidth;

        /**
         * Maps progress p to a translation of width times (1 + p). Slide-in runs p from 1 to 0 and
         * slide-out from 0 to 1; with width 1080 that moves between 2160 and 1080.
         */
        private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final Float animationProgress = (Float)animation.getAnimatedValue();
                _phlickView.setTranslationX(parentWidth + parentWidth * animationProgress);
            }
        };

        /**
         * Both end and cancel pin the view to one width and then report the phlick view's browse
         * or full mode to the outer listener.
         */
        private Animator.AnimatorListener slideInAnimatorListener = new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _phlickView.setTranslationX(parentWidth * 2);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _phlickView.setTranslationX(parentWidth);
                _phlickStateChangedListener.onViewStateChangedListener(_phlickView.isBrowseView());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                _phlickView.setTranslationX(parentWidth);
                _phlickStateChangedListener.onViewStateChangedListener(_phlickView.isBrowseView());
            }
        };

        /**
         * Both end and cancel run the deactivation steps, so the machine moves on even when the
         * slide-out is interrupted.
         */
        private Animator.AnimatorListener slideOutAnimatorListener = new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _phlickView.setTranslationX(parentWidth);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setDeactivatedStates();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setDeactivatedStates();
            }
        };

        @Override
        void activate() {
            // The outer listener is cleared during the adapter swap and the switch to full view.
            // If the phlick view reports that switch through _phlickStateChangedInt, nothing is
            // passed on, and the machine ignores the full-mode event because saved browse has no
            // edge for it.
            final OnViewStateChangedListener temp = _phlickStateChangedListener;
            _phlickStateChangedListener = null;

            setActivatedStates();

            _phlickStateChangedListener = temp;

            startAnimationSlideIn();
        }

        @Override
        void deactivate(DeactivatedListener deactivatedListener) {
            this.deactivatedListener = deactivatedListener;

            startAnimationSlideOut();
        }

        /**
         * Order matters: reset translation, switch back to the live adapter, restore its saved
         * position, return to browse, and only then let the machine activate the next state. The
         * save step finds the saved adapter attached and records nothing.
         */
        private void setDeactivatedStates() {
            _phlickView.setTranslationX(0);

            savePhlickViewPosition();

            // restore liveadapter
            _phlickView.setAdapter(_adpater._liveArticlesAdapter);

            restorePhlickViewPosition();


            _phlickView.switchToBrowseView(false);


            deactivatedListener.onDeactivated();
        }

        /**
         * The live position is recorded before the swap; after the swap the restore call finds the
         * saved adapter and does nothing. parentWidth is captured here and reused by the animation
         * listeners.
         */
        private void setActivatedStates() {
            savePhlickViewPosition();

            // show the saved articles in the phlick view
            _phlickView.setAdapter(_adpater._savedArticlesAdapter);

            restorePhlickViewPosition();
            _phlickView.switchToFullView(false);

            parentWidth = getWidth();
            _phlickView.setTranslationX(parentWidth * 2);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return PhlickSavedSliderView.super.dispatchTouchEvent(event);
        }

        public void setPosition(int position) {
            _phlickView.scrollToPosition(position);
        }

        @Override
        public boolean onBackPressed() {
            // Back returns to saved browse, which triggers the slide-out, and reports the press as
            // handled.
            _stateMachine.onSavedBrowseView();
            return true;
        }

        @Override
        public boolean isMenuEnabled() {
            return false;
        }

        /**
         * The transition listener is told the 500 ms duration before the animator starts, so both
         * can run in step.
         */
        private void startAnimationSlideIn() {
            if (transitionListener != null) {
                transitionListener.onTransitionToFull(DURATION);
            }
            ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
            animator.setDuration(DURATION);

            animator.addUpdateListener(animatorUpdateListener);
            animator.addListener(slideInAnimatorListener);
            animator.start();
        }

        private void startAnimationSlideOut() {
            if (transitionListener != null) {
                transitionListener.onTransitionToCard(DURATION);
            }
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION);

            animator.addUpdateListener(animatorUpdateListener);
            animator.addListener(slideOutAnimatorListener);
            animator.start();
        }
    }

    /**
     * Browse states read touches with a gesture detector to move the slider horizontally, and snap
     * it to the most visible child when the finger lifts.
     */
    public abstract class ScrollState extends BaseState {
        private  static final long       SCROLL_DURATION = 300;
        // 0 - idle, 1 - horizontal slider scroll, 2 - scroll handled by children
        public        int                scrolling       = 0;
        private final GestureDetector.OnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once claimed (1) the slider keeps the gesture, and once given to the children
                // (2) it stays theirs until the finger lifts. From idle, for example, distanceX 10
                // and distanceY 4 claims the gesture because 10 is more than 8. The target is
                // clamped: with width 1000, scrollX 990 and distanceX 30 it stops at 1000, a move
                // of 10.
                if ((scrolling == 1) || (scrolling == 0 && Math.abs(distanceX) > 2.0f * Math.abs(distanceY))) {
                    float x = Math.max(_minScrollX, Math.min(_maxScrollX, PhlickSavedSliderView.this.getScrollX() + distanceX));
                    PhlickSavedSliderView.this.scrollBy((int) (x - PhlickSavedSliderView.this.getScrollX()), 0);
                    scrolling = 1;
                } else {
                    scrolling = 2;
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The offset looks one page against the fling direction from the touch point in
                // content coordinates, and the first child containing that point becomes the
                // target. With scrollX 500, width 1000, touch x 300 and a leftward fling, the
                // point is 1800, which lies in the saved container.
                if (Math.abs(velocityX) > 2.0f * Math.abs(velocityY)) {
                    for (int i = 0; i < PhlickSavedSliderView.this.getChildCount(); ++i) {
                        final View child = PhlickSavedSliderView.this.getChildAt(i);
                        final int offset = PhlickSavedSliderView.this.getWidth() * (velocityX > 0 ? -1 : 1);
                        if (PhlickSavedSliderView.this.isPointInsideView(e2.getX() + PhlickSavedSliderView.this.getScrollX() + offset, e2.getY(), child)) {
                            startAnimatedScrollXTo(child, velocityX);
                            break;
                        }
                    }
                }
                return true;
            }
        };

        /**
         * Null while swiping is disabled; touches then skip the detector, so scrolling never
         * becomes 1.
         */
        private GestureDetectorCompat _gestureDetector;
        private ValueAnimator scrollAnimator;

        protected ScrollState(Context context) {
            super();
            this._gestureDetector = new GestureDetectorCompat(context, _gestureListener);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // The detector sees each event first, so scrolling already reflects this event when
            // the branches below run.
            final int action     = event.getActionMasked();
            final int scrollOld  = scrolling;
            if (_gestureDetector != null) {
                _gestureDetector.onTouchEvent(event);
            }
            if (action == MotionEvent.ACTION_DOWN) {
                // Cancelling also runs the animator's end callback, so onTargetView fires for the
                // target it was heading to.
                if (scrollAnimator != null && scrollAnimator.isStarted()) {
                    scrollAnimator.cancel();
                }
            }

            // On lift or cancel the slider snaps to the most visible child, scrolling resets, and
            // the event then falls through to the children.
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                alignViews();
                scrolling = 0;
            } else if (scrolling == 1) {
                // On the first event after the slider claims the gesture, the children get a
                // synthetic ACTION_CANCEL so they drop their own gesture; later move events are
                // swallowed.
                if (scrollOld == 0) {
                    MotionEvent cancelEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), event.getMetaState());
                    PhlickSavedSliderView.super.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                return true;
            }
            // Events the slider has not claimed reach the children normally, and the slider still
            // reports every event as handled.
            PhlickSavedSliderView.super.dispatchTouchEvent(event);
            return true;
        }

        /**
         * Enabling always builds a new detector, which drops any half-read gesture.
         */
        public void setScrolEnable(boolean value) {
            if (value) {
                this._gestureDetector = new GestureDetectorCompat(getContext(), _gestureListener);
            }
            else {
                this._gestureDetector = null;
            }
        }

        @Override
        void activate() {
            scrolling = 0;
        }

        /**
         * Picks the child with the largest visible share of the width, keeping the earlier child
         * on a tie. For a child whose left edge is on screen the visible part is w minus l;
         * otherwise it is r. With width 1000, scrollX 400 and no margins, the phlick view shows
         * 600/1000 and the saved container 400/1000, so the phlick view wins.
         */
        private void alignViews() {
            View targetView = null;
            float maxVisiblity = 0;
            int w    = PhlickSavedSliderView.this.getWidth();
            int scrollX = PhlickSavedSliderView.this.getScrollX();
            int cnt = PhlickSavedSliderView.this.getChildCount();
            for (int i = 0; i < cnt ; ++i) {
                View v = PhlickSavedSliderView.this.getChildAt(i);
                int l = v.getLeft()  - scrollX;
                int r = v.getRight() - scrollX;
                if ((l < w) && (r > 0)) {
                    if (l >= 0) {
                        r = w - l;
                    }
                    float visibility = r/(float)w;
                    if ((targetView == null) || (visibility > maxVisiblity)) {
                        targetView   = v;
                        maxVisiblity = visibility;
                    }
                }
            }
            if(targetView != null) {
                startAnimatedScrollXTo(targetView, 0);
            }
        }

        /**
         * A request that arrives while an animation is running is dropped. The duration is 300 ms
         * without velocity; otherwise it is 1000 times distance over velocity, capped at 300, so
         * 600 px at 3000 px/s gives 200 ms.
         */
        public void startAnimatedScrollXTo(final View targetView, float velocityX) {
            if ((scrollAnimator == null) || !scrollAnimator.isRunning()) {
                final int distance  =  targetView.getLeft() - PhlickSavedSliderView.this.getScrollX();
                final int oldScrollX = PhlickSavedSliderView.this.getScrollX();
                scrollAnimator = ValueAnimator.ofFloat(0, 1);
                if (velocityX == 0) {
                    scrollAnimator.setDuration(SCROLL_DURATION);
                } else {
                    long duration = (long) (1000 * Math.abs(distance / velocityX));
                    duration = Math.min(duration, SCROLL_DURATION);
                    scrollAnimator.setDuration(duration);
                }
                scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final float value = (Float) animation.getAnimatedValue();
                        // Interpolates from the scrollX captured at the start, so the animation
                        // ends exactly on the target's left edge.
                        PhlickSavedSliderView.this.setScrollX((int) (oldScrollX + distance * value));
                    }
                });
                scrollAnimator.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // State changes driven by swiping happen only here, once the slide has
                        // finished.
                        onTargetView(targetView);
                    }
                });
                scrollAnimator.start();
            }
        }

        /**
         * Called with the view the slider came to rest on, so a subclass can move the machine to
         * the matching state.
         */
        abstract void onTargetView(View v);
    }

    private interface DeactivatedListener {
        void onDeactivated();
    }


    /**
     * The optional listener is told after FrameLayout has handled the change.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_onScrollChangeListener != null) {
            _onScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Uses getX and getY, which include translation, in parent coordinates, with edges counted as
     * inside.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        int l = (int) view.getX();
        int r = (int) (view.getX() + view.getWidth());
        int t = (int) view.getY();
        int b = (int) (view.getY() + view.getHeight());
        return l <= x && x <= r && t <= y && y <= b;
    }

    /**
     * Records the position only while the live adapter is attached; with the saved adapter the
     * stored live position stays as it was.
     */
    private void savePhlickViewPosition() {
        if(_phlickView.getAdapter().equals(_adpater._liveArticlesAdapter)) {
            liveContentPosition = _phlickView.getCurrentPosition();
        }
    }

    /**
     * Scrolls only when the live adapter is attached, so calling it right after a swap to the
     * saved adapter does nothing.
     */
    private void restorePhlickViewPosition() {
        if (_phlickView.getAdapter().equals(_adpater._liveArticlesAdapter)) {
            _phlickView.scrollToPosition(liveContentPosition);
        }
    }

    /**
     * Sends the phlick view's own browse and full switches to the machine first and then to the
     * outer listener; the machine ignores any switch that has no edge from its current state.
     */
    private final OnViewStateChangedListener _phlickStateChangedInt = new OnViewStateChangedListener() {
        @Override
        public void onViewStateChangedListener(boolean isBrowse) {
            if (isBrowse) {
                _stateMachine.onPhlickBrowseView();
            } else {
                _stateMachine.onPhlickFullView();
            }

            if (_phlickStateChangedListener != null) {
                _phlickStateChangedListener.onViewStateChangedListener(isBrowse);
            }
        }
    };

    private final SavedArticlesList.OnItemClickListener _onSavedItemClickListener = new SavedArticlesList.OnItemClickListener() {
        @Override
        public void onItemClick(NativeContentStub nativeContentStub, int position) {
            // A tap on a saved item opens saved full at that item, but only when the machine is in
            // saved browse.
            _stateMachine.onSavedFullView(position);
        }
    };
}
