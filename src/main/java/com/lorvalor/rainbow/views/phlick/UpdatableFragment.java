package com.lorvalor.rainbow.views.phlick;

/**
 * Anything that can be backgrounded needs to be restored when it is active again.
 */
public interface UpdatableFragment {

    /**
     * Called when a backgrounded item becomes active again so it can restore itself.
     */
    void onUpdate();

}
