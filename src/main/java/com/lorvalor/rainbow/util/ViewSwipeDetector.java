/*
 * Turns one touch gesture into one of four swipe callbacks. The down position is stored, and on
 * release the axis with the larger movement picks the direction, but only if that movement is more
 * than MIN_DISTANCE pixels.
 */
package com.lorvalor.rainbow.util;

import android.view.MotionEvent;
import android.view.View;

/** Touch listener that reports a swipe in one of the four directions to its SwipeInterface. */
public class ViewSwipeDetector implements View.OnTouchListener {

    public interface SwipeInterface {
        void bottom2top(View v);

        void left2right(View v);

        void right2left(View v);

        void top2bottom(View v);
    }

    /**
     * The threshold is exclusive: a move of exactly 100 pixels fires nothing.
     */
    static final int MIN_DISTANCE = 100;
    private final SwipeInterface swipeInterface;
    private float downX, downY;

    public ViewSwipeDetector(SwipeInterface swipeInterface) {
        this.swipeInterface = swipeInterface;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning true on down makes the framework keep sending this view the rest of
                // the gesture, including ACTION_UP.
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // Horizontal wins ties, so deltaX -150 with deltaY 150 gives right2left. With
                // deltaX 30 and deltaY -120 this test fails, and the vertical check below gives
                // bottom2top.
                if (Math.abs(deltaX) >= Math.abs(deltaY) && Math.abs(deltaX) > MIN_DISTANCE) {
                    if (deltaX > 0) swipeInterface.left2right(v); else swipeInterface.right2left(v);
                    return true;
                }
                if (Math.abs(deltaY) > MIN_DISTANCE) {
                    if (deltaY > 0) swipeInterface.top2bottom(v); else swipeInterface.bottom2top(v);
                    return true;
                }
                // If neither axis passes the threshold, no swipe is reported and the up event is
                // left unconsumed.
                return false;
            default:
                return false;
        }
    }
}
