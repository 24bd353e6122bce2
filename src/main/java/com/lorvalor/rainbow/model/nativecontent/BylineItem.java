/*
 * Item produced for "byline" entries. It carries content, an optional kicker and an array of
 * border rules that stays null when absent.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class BylineItem extends BaseItem {
    public static final String JSON_NAME = "byline";

    private String content;
    private String kicker;
    private BorderLine[] rule;

    public String getContent() {
        return content;
    }

    public String getKicker() {
        return kicker;
    }

    public BorderLine[] getRule() {
        return rule;
    }
}
