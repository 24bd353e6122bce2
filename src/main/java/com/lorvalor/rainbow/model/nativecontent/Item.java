/*
 * Contract for the entries of NativeContent's items array, which ItemEnumirator maps to integer
 * type ids.
 */
package com.lorvalor.rainbow.model.nativecontent;

public interface Item {
    String getType();

    boolean isHeader();

    Integer getTopPadding();

    Integer getBottomPadding();
}
