/*
 * Common base for article items. It holds the type name, optional top and bottom padding, and a
 * header flag read from the JSON key "isHeader", all exposed through Item.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.annotations.SerializedName;

public abstract class BaseItem implements Item {

    @SerializedName("isHeader")
    private boolean header = false;

    protected String type;
    /**
     * Boxed Integer, so absent padding stays null instead of 0 and callers can tell "not given"
     * from zero.
     */
    protected Integer paddingTop;
    protected Integer paddingBottom;

    public static final int PADDING_TOP_POSITION = 0;
    public static final int PADDING_BOTTOM_POSITION = 1;

    @Override
    public boolean isHeader() {
        return header;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Integer getTopPadding() {
        return paddingTop;
    }

    @Override
    public Integer getBottomPadding() {
        return paddingBottom;
    }
}
