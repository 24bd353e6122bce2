package com.lorvalor.rainbow.views.phlick;

/**
 * An interface that notifies listeners about current state of Phlick carousel
 */
public interface OnItemChangeListener {
    /**
     * This method could be implemented by clients that want to be notified
     * about Phlick carousel state
     * @param newPosition new position
     * @param prevPosition previous position
     */
    public void onItemChange(int newPosition, int prevPosition);
}
