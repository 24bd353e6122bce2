/*
 * Rule line with a width string and a position; only the position is exposed.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class BorderLine {
    private String width;
    private int position;

    public int getPosition() {
        return position;
    }
}
