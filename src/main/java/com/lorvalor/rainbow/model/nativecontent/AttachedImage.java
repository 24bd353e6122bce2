/*
 * Image attached to content, filled from JSON and read through the GenericImage interface.
 * imageURL carries the project's Required annotation, and the JSON key "subtype" maps to subType.
 * Sizes are stored as Float and returned as truncated Integers. Zoom suppression and live images
 * are always off for this type.
 */
package com.lorvalor.rainbow.model.nativecontent;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.lorvalor.rainbow.util.gson.Required;

public class AttachedImage implements GenericImage {

    private String blurb;
    private String title;
    private String widthFactor;
    @Required
    private String imageURL;
    private String placement;
    private String hyperlink;

    @SerializedName("subtype")
    private String subType;

    private String fullcaption;
    private Float imageWidth;
    private Float imageHeight;

    @Override
    public String getBlurb() {
        return blurb;
    }

    @Override
    public String getTitle() {
        // A null or empty title becomes null. Otherwise surrounding spaces are trimmed, so "
        // Sunset " gives "Sunset", while "   " passes this check and yields "" rather than null.
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        return title.trim();
    }

    @Override
    public String getImageCaption() {
        return fullcaption;
    }

    @Override
    public String getWidthFactor() {
        return widthFactor;
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    public String getImageURL() {
        return imageURL;
    }

    @Override
    public Integer getImageHeight() {
        // Truncates toward zero, so 640.9 gives 640. An absent height gives null, so callers must
        // not unbox without checking.
        return imageHeight != null ? imageHeight.intValue() : null;
    }

    @Override
    public Integer getImageWidth() {
        return imageWidth != null ? imageWidth.intValue() : null;
    }

    public String getSubType() {
        return subType;
    }

    @Override
    public String getHyperLink() {
        return hyperlink;
    }

    @Override
    public boolean getSuppressZoom() {
        // Fixed at false whatever the JSON holds, since no field backs it.
        return false;
    }

    @Override
    public boolean isLiveImage() {
        return false;
    }
}
