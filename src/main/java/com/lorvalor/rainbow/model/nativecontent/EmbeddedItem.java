/*
 * Read-only inline story block: image URL with optional pixel size, headline, deck, byline, link
 * URL and a numeric lmt. The upscale flag is the only field with a setter.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class EmbeddedItem extends BaseItem {
    public static final String JSON_NAME = "inline_story";

    private String imageURL;
    private String headline;
    private String deck;
    private String byline;
    private String url;
    /**
     * Boxed Long, so it stays null when never set. It holds a number, not the Date that
     * NativeContent uses for its lmt.
     */
    private Long lmt;

    private Integer imageHeight;
    private Integer imageWidth;
    /**
     * Starts true; setUpscale can turn it off.
     */
    private boolean upscale = true;

    public String getImageURL() {
        return imageURL;
    }

    public String getHeadline() {
        return headline;
    }

    public String getDeck() {
        return deck;
    }

    public String getUrl() {
        return url;
    }

    public String getByline() {
        return byline;
    }

    public Long getLmt() {
        return lmt;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public boolean getUpscale() {
        return upscale;
    }

    public void setUpscale(boolean upscale) {
        this.upscale = upscale;
    }
}
