package com.lorvalor.rainbow.views;

/**
 * Interface for views that can be given a scale factor.
 */
public interface ScalableView {

    /**
     * Gives the view a scale factor; the implementing view decides how to use it.
     */
    void setScale(float scaleFactor);
}
