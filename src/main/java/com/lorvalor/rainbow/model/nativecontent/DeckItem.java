/*
 * Item produced for "deck" entries. It has content text and an array of border rules that stays
 * null when absent.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class DeckItem extends BaseItem {
    public static final String JSON_NAME = "deck";

    private String content;
    private BorderLine[] rule;

    /**
     * @return the content for the deck item
     */
    public String getContent() {
        return content;
    }

    public BorderLine[] getRule() {
        return rule;
    }
}
