/*
 * Gallery block holding an AttachedImage array with a title, size, URLs, width factor and tracking
 * info. The blurb field is served through getCaption.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.util.gson.NonNullArray;

public class GalleryItem extends BaseItem {
    public static final String JSON_NAME = "gallery";

    /**
     * Fields without modifiers are package-private, so other classes in this package can read or
     * set them directly.
     */
    String size;
    String contenturl;
    String title;
    String shareurl, src;
    private String widthFactor;
    private TrackingInfo omniture;

    /**
     * getImages returns this array itself, not a copy, so a caller that modifies it changes the
     * item.
     */
    @NonNullArray AttachedImage[] images;

    // exposed as the caption
    String blurb;

    public TrackingInfo getOmniture() {
        return omniture;
    }

    public String getSize() {
        return size;
    }

    public String getShareurl() {
        return shareurl;
    }

    public String getCaption() {
        return blurb;
    }

    public String getTitle() {
        return title;
    }

    public String getContenturl() {
        return contenturl;
    }

    public String getSrc() {
        return src;
    }

    public String getWidthFactor() {
        return widthFactor;
    }

    public AttachedImage[] getImages() {
        return images;
    }
}
