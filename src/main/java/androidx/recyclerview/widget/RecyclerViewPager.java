package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

public class RecyclerViewPager extends RecyclerView {
    /**
     * Layout managers implementing this interface are swipeable and
     * handle swipe events
     */
    public interface SwipeableLayoutManager {
        public void onSwipeLeft();

        public void onSwipeRight();

        public void onSwipeTop();

        public void onSwipeBottom();

        boolean isSwipeEnabled();
    }

    /**
     * minimum velocity at which a fling is detected
     */
    private int minFlingVelocity;

    /**
     * constructs a new RecyclerViewPager with a given context
     */
    public RecyclerViewPager(Context context) {
        super(context);
        this.init();
    }

    /**
     * constructs a new RecyclerViewPager with a given context and the attribute set
     */
    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    /**
     * constructs a new RecyclerViewPager with a given context, the attribute set and the default style
     */
    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * set the minimum fling speed
     */
    private void init() {
        ViewConfiguration vc = ViewConfiguration.get(this.getContext());
        // Read once at construction, in pixels scaled for screen density.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    @Override
    public Rect getItemDecorInsetsForChild(View view) {
        // Only delegates; declared public so callers outside this package can reach it.
        return super.getItemDecorInsetsForChild(view);
    }

    /**
     * handles the swipe events sent to the View
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        LayoutManager layoutManager = this.getLayoutManager();
        // Only a swipe-enabled SwipeableLayoutManager gets swipe callbacks; any other layout
        // manager keeps normal fling scrolling.
        if (layoutManager instanceof SwipeableLayoutManager && ((SwipeableLayoutManager) layoutManager).isSwipeEnabled()) {
            SwipeableLayoutManager swipeableLayout = (SwipeableLayoutManager) layoutManager;

            // a fast enough x velocity is a left or right swipe, otherwise check for a top or bottom swipe
            if (Math.abs(velocityX) >= this.minFlingVelocity) {
                // A fast horizontal fling wins over vertical: positive X calls onSwipeLeft,
                // negative calls onSwipeRight, and only one callback fires.
                if (velocityX > 0) {
                    swipeableLayout.onSwipeLeft();
                } else {
                    swipeableLayout.onSwipeRight();
                }
            } else if (Math.abs(velocityY) >= this.minFlingVelocity) {
                // Positive Y velocity is reported as onSwipeBottom. Below the minimum on both
                // axes, nothing fires.
                if (velocityY > 0) {
                    swipeableLayout.onSwipeBottom();
                } else {
                    swipeableLayout.onSwipeTop();
                }
            }

            // Returns false even after a swipe callback, and no scroll fling is started.
            return false;
        } else {
            return super.fling(velocityX, velocityY);
        }
    }

    public Recycler getRecycler() {
        return this.mRecycler;
    }
}
