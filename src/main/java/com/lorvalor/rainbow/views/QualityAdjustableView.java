package com.lorvalor.rainbow.views;

/**
 * Interface for views that care about the quality level (as fed from the container view (i.e. {@link QualityFlowableListViewLayout})
 */
public interface QualityAdjustableView
{
    /**
     * Called if the view implementing <code>QualityAdjustableView</code> is displayed inside a view that notifies of quality changes (i.e. {@link QualityFlowableListViewLayout})
     *
     * @param quality the new quality level.
     */
    void setQuality(int quality);
}
