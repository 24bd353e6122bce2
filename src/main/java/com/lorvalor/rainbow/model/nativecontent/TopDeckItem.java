/*
 * Block holding a single content string under the JSON name top_deck.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class TopDeckItem extends BaseItem {
    public static final String JSON_NAME = "top_deck";

    private String content;

    public String getContent() {
        return content;
    }
}
