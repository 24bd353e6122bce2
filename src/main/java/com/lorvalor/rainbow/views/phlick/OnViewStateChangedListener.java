package com.lorvalor.rainbow.views.phlick;

/**
 * Listener for Phlick switching between the BRIGHT and FULL states.
 */
public interface OnViewStateChangedListener {
    /**
     * Phlick delivers interesting event when it changes its state from BRIGHT to FULL and from FULL to BRIGHT
     * @param isFull true if new state is FULL, false - otherwise
     */
    void onViewStateChangedListener(boolean isFull);
}
