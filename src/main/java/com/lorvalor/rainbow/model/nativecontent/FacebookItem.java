/*
 * Facebook image block exposed through GenericImage, so it can be handled like ImageItem. Its size
 * is parsed as Floats and truncated to Integers, and the caption comes from fullcaption.
 * Placement, zoom suppression and the live-image flag are fixed values.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.lorvalor.rainbow.util.gson.Required;

public class FacebookItem extends BaseItem implements GenericImage {
    public static final String JSON_NAME = "facebook";

    @Required
    public String imageURL;
    public Float imageWidth;
    public Float imageHeight;
    public String title;
    public String blurb;
    public String fullcaption;
    private String hyperlink;
    private String widthFactor;
    /**
     * Starts false and has no setter, which is the opposite default from ImageItem.
     */
    private boolean upscale = false;

    public String getImageURL() {
        return imageURL;
    }

    @Override
    public Integer getImageWidth() {
        // intValue truncates toward zero, so 640.9 gives 640; a missing value stays null rather
        // than becoming 0.
        return imageWidth == null ? null : imageWidth.intValue();
    }

    @Override
    public Integer getImageHeight() {
        return imageHeight == null ? null : imageHeight.intValue();
    }

    @Override
    public String getBlurb() {
        return blurb;
    }

    @Override
    public String getWidthFactor() {
        return widthFactor;
    }

    @Override
    public String getPlacement() {
        // Always null, because this block carries no placement of its own, unlike ImageItem.
        return null;
    }

    @Override
    public String getImageCaption() {
        return fullcaption;
    }

    @Override
    public String getHyperLink() {
        return hyperlink;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean getSuppressZoom() {
        return false;
    }

    @Override
    public boolean isLiveImage() {
        return false;
    }

    public boolean isUpscale() {
        return upscale;
    }

}
