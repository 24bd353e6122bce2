/*
 * Fallback list item that keeps only its type string, reports no padding and is never a header.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class UnknownItem implements Item {
    protected String type;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Integer getBottomPadding() {
        return null;
    }

    @Override
    public Integer getTopPadding() {
        return null;
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
