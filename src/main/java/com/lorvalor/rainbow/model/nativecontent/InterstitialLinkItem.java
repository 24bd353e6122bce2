package com.lorvalor.rainbow.model.nativecontent;

/** A link line between paragraphs (type "interstitial_link"): its text and the url it links to. */
public class InterstitialLinkItem extends BaseItem {
    public static final String JSON_NAME = "interstitial_link";

    private String content;
    private String url;

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
