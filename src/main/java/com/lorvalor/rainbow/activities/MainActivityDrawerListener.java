/*
 * Keeps the pager told how far the sliding menu pushes it: on each slide event it passes the menu
 * width while the menu is showing, otherwise zero.
 */
package com.lorvalor.rainbow.activities;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

final class MainActivityDrawerListener implements SlidingMenu.DrawerListener {

    final MainActivity mainActivity;

    MainActivityDrawerListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onDrawerSlide(View view, float offset) {
        mainActivity.pager.setMenuOpenOffset(mainActivity.slidingMenu.isMenuShowing() ? mainActivity.slidingMenu.getMenu().getWidth() : 0);
    }
}
