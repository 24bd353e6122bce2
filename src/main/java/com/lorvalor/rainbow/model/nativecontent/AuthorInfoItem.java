/*
 * Item produced for "author_info" entries; it adds only a biography text to BaseItem.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class AuthorInfoItem extends BaseItem {
    public static final String JSON_NAME = "author_info";

    private String bio;

    public String getBio() {
        return bio;
    }
}
