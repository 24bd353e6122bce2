package com.lorvalor.rainbow.views.selection;

/**
 * An interface to participate in the selection of text with various callbacks.
 */
public interface SelectionCallback {

    /**
     * startSelection is called when a selection begins and stopSelection when it ends.
     */
    void startSelection();
    
    void stopSelection();

}
