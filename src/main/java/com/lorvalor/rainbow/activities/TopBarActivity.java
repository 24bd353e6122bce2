package com.lorvalor.rainbow.activities;

/**
 *
 * Interface to signal to activities that are top-bar'd
 */
public interface TopBarActivity {
    /**
     * Implemented by activities that show a top bar on request.
     */
    public void showTopBar();

    /** Moves the top bar by a scroll distance. */
    void translateTopBar(int dy);

    /** Settles the top bar fully shown or hidden once scrolling stops. */
    void animateTopBarToFit();
}
