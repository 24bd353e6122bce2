/*
 * Host contract the guide controller calls for its activity, pager, overlay root, and the dialog
 * and pinch-view hooks it triggers at start, stop and during the pinch step.
 */
package com.lorvalor.rainbow.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

public interface UserGuideView {
    Activity getActivity();

    RainbowViewPager getPager();

    View getPagerContainer();

    ViewGroup getRootView();

    void setPinchViewToggle();

    void dismissConnectivityDialog();

    void showConnectivitySubscribeRating();
}
