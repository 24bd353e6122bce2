package com.lorvalor.rainbow.views.phlick;

/**
 * Simple event listener for any scrolling that happens in an activity that contains a Phlick view.
 */
public interface ScrollListener {

    /**
     * fromCode separates scrolls started by code from scrolls the user made.
     */
    void onScrolled(int dx, int dy, boolean fromCode);

    void onScrollStateChanged(int newState);

}
