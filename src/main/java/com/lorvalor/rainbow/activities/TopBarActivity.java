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
}
