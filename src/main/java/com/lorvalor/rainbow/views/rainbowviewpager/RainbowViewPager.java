package com.lorvalor.rainbow.views.rainbowviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * The tablet article pager: full-size pages (FULLVIEW) or, scaled down to half, two pages side by
 * side (PREVIEW). The activity drives the scale; the pager lays the pages out for it, reports the
 * state change, taps in preview and overscrolls at either end.
 */
public class RainbowViewPager extends ViewPager {

    public enum ViewState { PREVIEW, FULLVIEW }

    public static class ViewPagerStateChangedEvent {
        public final ViewState oldState;
        public final ViewState state;

        public ViewPagerStateChangedEvent(ViewState oldState, ViewState state) {
            this.oldState = oldState;
            this.state = state;
        }
    }

    public interface OnOverscrolledListener {
        /** -1 past the first page, 1 past the last one. */
        void onOverscroll(int direction);
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface OnViewStateChangedListener {
        void onViewStateChanged(ViewState oldState, ViewState newState);
    }

    public interface OnClickInterceptedListener {
        /** @return true when the tap was used */
        boolean onClickIntercepted(float x, float y);
    }

    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 1.0f;

    private float scale = MAX_SCALE;
    private float pivotY;
    private ViewState viewState = ViewState.FULLVIEW;
    private int menuOpenOffset;
    private OnOverscrolledListener onOverscrolledListener;
    private OnViewStateChangedListener onViewStateChangedListener;
    private OnClickInterceptedListener onClickInterceptedListener;
    private OnPageChangeListener onPageChangeListener;
    private final int touchSlop;
    private float downX, downY;
    private long downTime;

    public RainbowViewPager(Context context) {
        this(context, null);
    }

    public RainbowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                applyScale(page, position);
            }
        });
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (onPageChangeListener != null) onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (onPageChangeListener != null) onPageChangeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (onPageChangeListener != null) onPageChangeListener.onPageScrollStateChanged(state);
            }
        });
    }

    /** Page at relative position p (0 = current) is shrunk to the scale and pulled left, so at half scale two pages fill the width. */
    private void applyScale(View page, float position) {
        int width = getWidth() + getPageMargin();
        page.setPivotX(0);
        page.setPivotY(pivotY);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setTranslationX(-position * width * (1 - scale));
    }

    public void setScale(float scale) {
        this.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        int scrollX = getScrollX();
        int width = getWidth() + getPageMargin();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            applyScale(child, width == 0 ? 0 : (child.getLeft() - getPaddingLeft() - scrollX) / (float) width);
        }
    }

    public float getScale() {
        return scale;
    }

    public void onScaleStart(float focusX, float focusY) {
        pivotY = focusY;
    }

    /** Settles the state after a scale gesture or animation: half scale is PREVIEW, full scale FULLVIEW. */
    public void onScaleEnd() {
        ViewState newState = isMaxScale() ? ViewState.FULLVIEW : scale <= MIN_SCALE ? ViewState.PREVIEW : viewState;
        if (newState == viewState) {
            return;
        }
        ViewState oldState = viewState;
        viewState = newState;
        if (onViewStateChangedListener != null) {
            onViewStateChangedListener.onViewStateChanged(oldState, newState);
        }
    }

    public boolean isMaxScale() {
        return scale >= MAX_SCALE;
    }

    public ViewState getViewState() {
        return viewState;
    }

    public void onViewStateChangeHappen(ViewState state) {
        viewState = state;
    }

    /** Adapter position of the page under (x, y), taking the scale and an open menu into account. */
    public int getPositionForCoordinates(float x, float y) {
        float pageWidth = getWidth() * scale;
        int offset = pageWidth <= 0 ? 0 : (int) Math.max(0, (x - menuOpenOffset) / pageWidth);
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        return Math.max(0, Math.min(getCurrentItem() + offset, count - 1));
    }

    public void setMenuOpenOffset(int offset) {
        menuOpenOffset = offset;
    }

    public void setOnOverscrolledListener(OnOverscrolledListener listener) {
        onOverscrolledListener = listener;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void setOnViewStateChangedListener(OnViewStateChangedListener listener) {
        onViewStateChangedListener = listener;
    }

    public void setOnClickInterceptedListener(OnClickInterceptedListener listener) {
        onClickInterceptedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        if (viewState == ViewState.PREVIEW && ev.getActionMasked() == MotionEvent.ACTION_UP && isTap(ev)
                && onClickInterceptedListener != null && onClickInterceptedListener.onClickIntercepted(ev.getX(), ev.getY())) {
            return true;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            if (viewState == ViewState.PREVIEW && isTap(ev) && onClickInterceptedListener != null
                    && onClickInterceptedListener.onClickIntercepted(ev.getX(), ev.getY())) {
                return true;
            }
            checkOverscroll(ev.getX() - downX);
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void trackTouch(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downTime = ev.getEventTime();
        }
    }

    private boolean isTap(MotionEvent ev) {
        return Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop
                && ev.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
    }

    private void checkOverscroll(float dx) {
        if (onOverscrolledListener == null || getAdapter() == null || Math.abs(dx) < touchSlop * 3) {
            return;
        }
        int last = getAdapter().getCount() - 1;
        if (dx > 0 && getCurrentItem() == 0) {
            onOverscrolledListener.onOverscroll(-1);
        } else if (dx < 0 && getCurrentItem() >= last) {
            onOverscrolledListener.onOverscroll(1);
        }
    }
}
