package com.lorvalor.rainbow.model.nativecontent;

/** A paragraph of text (type "sanitized_html"); mime "text/plain" marks text that is not HTML. */
public class SanatizedHtmlItem extends BaseItem {
    public static final String JSON_NAME = "sanitized_html";

    private String content;
    private String mime;
    private String subType;

    public String getContent() {
        return content;
    }

    public String getMime() {
        return mime;
    }

    public String getSubType() {
        return subType;
    }
}
