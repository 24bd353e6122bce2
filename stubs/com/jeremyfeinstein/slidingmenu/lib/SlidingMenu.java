// Stand-in for the SlidingMenu library (a fork of it with a drawer listener; no registry serves it): the
// members MainActivity calls, sliding the menu over the activity's content through the app's own OverlaySliding.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lorvalor.rainbow.views.OverlaySliding;

public class SlidingMenu extends OverlaySliding {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);
    }

    private Activity activity;

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * The mode is ignored in this stub, while SlidingMenu uses it to choose the side the menu
     * slides in from.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        this.activity = activity;
    }

    public void setMenu(int layoutRes) {
        setMenu(activity, LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
    }

    public void setBehindWidthRes(int widthRes) {
        getMenu().getLayoutParams().width = getResources().getDimensionPixelSize(widthRes);
        getMenu().requestLayout();
    }

    public void setDrawerListener(final DrawerListener listener) {
        super.setDrawerListener(new OverlaySliding.DrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {
                listener.onDrawerSlide(drawerView, slideOffset);
            }

            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerClosed(View drawerView) {
            }

            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * The animate flag is ignored here, while SlidingMenu toggles without animation when it is
     * false.
     */
    public void toggle(boolean animate) {
        toggle();
    }

    public void showContent(boolean animate) {
        if (isMenuShown()) {
            toggle();
        }
    }

    public boolean isMenuShowing() {
        return isMenuShown();
    }
}
