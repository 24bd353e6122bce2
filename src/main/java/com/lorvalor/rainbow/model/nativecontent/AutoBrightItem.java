package com.lorvalor.rainbow.model.nativecontent;

/** A hero block (type "auto_bright") made of nested items laid out by a template number. */
public class AutoBrightItem extends BaseItem {
    public static final String JSON_NAME = "auto_bright";

    private Item[] content;
    private int template;

    public Item[] getContent() {
        return content;
    }

    public int getTemplate() {
        return template;
    }
}
