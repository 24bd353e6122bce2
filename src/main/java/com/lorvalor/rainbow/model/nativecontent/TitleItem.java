/*
 * Title text block carrying content and an integer size, with four named size constants running
 * from 240 down to 100.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class TitleItem extends BaseItem {
    public static final String JSON_NAME = "title";

    public static final int SIZE_XLARGE = 240;
    public static final int SIZE_LARGE = 170;
    public static final int SIZE_NORMAL = 130;
    public static final int SIZE_SMALL = 100;

    private String content;
    private int size;

    public String getContent() {
        return content;
    }

    public int getSize() { return size; }
}
