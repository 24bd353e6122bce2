/*
 * Adds list-item layout data, a header flag and two-slot padding, to video content, and leaves the
 * item type to subclasses.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.annotations.SerializedName;

abstract class VideoContentBaseItem extends VideoContent implements Item {

    @SerializedName("isHeader")
    private boolean header = false;

    /**
     * Slot 0 is top and slot 1 is bottom, so [8, 16] gives 8 and 16, while an array shorter than
     * two gives null for both.
     */
    @SerializedName("padding")
    private Integer[] padding = new Integer[2];

    @Override
    public boolean isHeader() {
        return header;
    }

    @Override
    public Integer getTopPadding() {
        return padding != null && padding.length >= 2 ? padding[0] : null;
    }

    @Override
    public Integer getBottomPadding() {
        return padding != null && padding.length >= 2 ? padding[1] : null;
    }

    @Override
    public abstract String getType();

}
