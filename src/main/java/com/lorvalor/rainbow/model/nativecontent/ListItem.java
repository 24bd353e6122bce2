package com.lorvalor.rainbow.model.nativecontent;

/** One entry of a list (type "list"); subType tells the kind of list. */
public class ListItem extends BaseItem {
    public static final String JSON_NAME = "list";

    private String content;
    private String subType;

    public String getContent() {
        return content;
    }

    public String getSubType() {
        return subType;
    }
}
