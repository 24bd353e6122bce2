/*
 * Slide-in side menu placed over an activity's content. setMenu moves the activity's root content
 * view into this layout and adds the menu view above it, hidden. It must run before toggle,
 * isMenuShown or any touch handling, since those use the menu view. toggle plays a translate
 * animation that slides the menu in from one menu width left of the edge, or back out. The menu
 * becomes visible when opening starts and invisible when closing ends. Listeners get onOpen or
 * onClose when an animation starts, and onOpened or onClosed when it ends.
 */
package com.lorvalor.rainbow.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class OverlaySliding extends RelativeLayout implements Animation.AnimationListener {
    View mSlideContent;

    /**
     * Set between animation start and animation end.
     */
    boolean mIsAnimating = false;
    final long SLIDING_ANIMATION_DURATION = 700;
    /**
     * Minimum rightward drag, in pixels, that opens the menu.
     */
    final float SWIPE_LENGTH = 300f;

    TranslateAnimation mSlidingOutAnimation;
    TranslateAnimation mSlidingInAnimation;

    private final String TAG = "OverlaySliding";
    /**
     * Menu width in raw pixels, not scaled for screen density.
     */
    private final int MENU_WIDTH = 900;

    public OverlaySliding(Context context) {
        super(context);
    }

    public void setMenu(Activity activity, View slideContent) {
        mSlideContent = slideContent;
        mSlideContent.setVisibility(View.INVISIBLE);

        // The first child of the window's content frame is swapped out for this layout and
        // re-added inside it, so the content and the menu share this layout as parent.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this);
        // While the menu is shown, any touch on the content closes it and is consumed; otherwise,
        // returning false leaves the touch to the content as usual.
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean b = false;
                if (isMenuShown()) {
                    toggle();
                    b = true;
                }
                return b;
            }
        });
        // The content is added before the menu, so the menu is drawn above it.
        addView(content);

        mSlideContent.setLayoutParams(new LayoutParams(MENU_WIDTH, LayoutParams.MATCH_PARENT));
        // The menu consumes every touch, so none reaches the content beneath it or this layout's
        // swipe handling.
        mSlideContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addView(mSlideContent);
    }

    private float startX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean b = false;
        // Returning true on ACTION_DOWN makes this view receive the rest of the gesture, including
        // ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            b = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float diff = event.getX() - startX;
            // Dragging right by more than 300 px opens the menu: moving from x 100 to 450 gives a
            // diff of 350.
            if (diff > SWIPE_LENGTH && !isMenuShown()) {
                toggle();
                b = true;
            } else if (diff < SWIPE_LENGTH && isMenuShown()) {
                toggle();
                b = true;
            }
        }
        return b;
    }

    public boolean isMenuShown() {
        return mSlideContent.getVisibility() == View.VISIBLE;
    }


    public void toggle() {

        // Both animations are built once, on the first toggle, from the menu's width at that
        // moment; a later change in width does not update them.
        if (mSlidingOutAnimation == null && mSlidingInAnimation == null) {

            Log.e(TAG, "mSlideContent.getWidth()=" + mSlideContent.getWidth());

            // Out: from the menu's place to one menu width left, off the edge.
            mSlidingOutAnimation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE,
                    -mSlideContent.getWidth(), TranslateAnimation.ABSOLUTE, 0f,
                    TranslateAnimation.ABSOLUTE, 0f);
            mSlidingOutAnimation.setDuration(SLIDING_ANIMATION_DURATION);
            // Without fillAfter the view returns to its laid-out place when the animation is done,
            // which is why closing makes it invisible at the end.
            mSlidingOutAnimation.setFillAfter(false);
            mSlidingOutAnimation.setAnimationListener(this);

            // In: from one menu width left back to the menu's place.
            mSlidingInAnimation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, -mSlideContent.getWidth(),
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                    TranslateAnimation.ABSOLUTE, 0f);
            mSlidingInAnimation.setDuration(SLIDING_ANIMATION_DURATION);
            mSlidingInAnimation.setFillAfter(false);
            mSlidingInAnimation.setAnimationListener(this);

        }
        // A toggle during a running animation is dropped.
        if (!mIsAnimating) {
            if (isMenuShown()) {
                mSlideContent.startAnimation(mSlidingOutAnimation);
            } else {
                mSlideContent.startAnimation(mSlidingInAnimation);
            }
            // onDrawerSlide fires with offset 0 whenever a toggle starts an animation; this class
            // never calls the other DrawerListener methods.
            if (mDrawerListener != null) {
                mDrawerListener.onDrawerSlide(mSlideContent, 0);
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mIsAnimating = true;
        if (animation == mSlidingInAnimation) {
            // Made visible at the start of opening so the slide-in can be seen; this also makes
            // isMenuShown true right away.
            mSlideContent.setVisibility(View.VISIBLE);
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        } else {
            if (mOnCloseListener != null) {
                mOnCloseListener.onClose();
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == mSlidingInAnimation) {
            if (mOnOpenedListener != null) {
                mOnOpenedListener.onOpened();
            }
        } else {
            // Hidden only once closing ends, so the menu stays visible while it slides out.
            mSlideContent.setVisibility(View.INVISIBLE);
            if (mOnClosedListener != null) {
                mOnClosedListener.onClosed();
            }
        }
        mIsAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {


    }

    // Callback to get an event when the menu starts opening
    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    private OnOpenListener mOpenListener;

    public interface OnOpenListener {
        public void onOpen();
    }

    // Callback to get an event when the menu is fully opened
    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    private OnOpenedListener mOnOpenedListener;

    public interface OnOpenedListener {
        public void onOpened();
    }

    // Callback to get an event when the menu starts closing
    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    private OnCloseListener mOnCloseListener;

    public interface OnCloseListener {
        public void onClose();
    }

    // Callback to get an event when the menu is fully closed
    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    private OnClosedListener mOnClosedListener;

    public interface OnClosedListener {
        public void onClosed();
    }


    public void setDrawerListener(DrawerListener drawerListener) {
        mDrawerListener = drawerListener;
    }

    private DrawerListener mDrawerListener;

    /**
     * Callback interface for reporting drawer events.
     */
    public static interface DrawerListener {

        public void onDrawerSlide(View drawerView, float slideOffset);

        public void onDrawerOpened(View drawerView);

        public void onDrawerClosed(View drawerView);

        public void onDrawerStateChanged(int newState);
    }

    /**
     * Null until setMenu has run.
     */
    public View getMenu() {
        return mSlideContent;
    }

}
