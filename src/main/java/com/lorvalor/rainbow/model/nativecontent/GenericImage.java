/*
 * Common read-only view of image blocks, implemented in this package by ImageItem and
 * FacebookItem. Sizes come back as whole-pixel Integers or null.
 */
package com.lorvalor.rainbow.model.nativecontent;

public interface GenericImage {

    String getHyperLink();

    String getImageCaption();

    String getBlurb();

    String getWidthFactor();

    String getPlacement();

    boolean getSuppressZoom();

    String getTitle();

    Integer getImageWidth();

    Integer getImageHeight();

    boolean isLiveImage();
}
