package com.lorvalor.rainbow.views.selection;

/**
 * Interface to declare that whatever text container you are making or using (such as a text view) is selectable,
 * thereby having the methods to appropriately query for and select regions of text in this container.
 */
public interface Selectable {

    /**
     * These signatures match View and TextView methods, so a TextView subclass already has them.
     */
    int getHeight();

    int getWidth();

    int getVisibility();

    CharSequence getText();

    int getOffsetForPosition(int x, int y, boolean preventExclusions);

    boolean isInside(int x, int y);

    void selectText(int start, int end);

    CharSequence getSelectedText_2();

    float[] getPositionForOffset(int index, float[] location);

    void getLocationOnScreen(int[] loc);

}
