/*
 * Live blog block with a title, headline, deck, image, content and primetime URLs, an entry cap
 * and an upscale flag. Most fields have setters, but primetimeURL and the image size can only be
 * read.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class LiveBlogItem extends BaseItem {
    public static final String JSON_NAME = "liveblog";

    private String title;
    private String deck;
    private String headline;
    private String imageURL;
    /**
     * Primitive ints, so an unset size reads as 0 rather than the null that GenericImage
     * implementations return.
     */
    private int imageWidth;
    private int imageHeight;
    private String primetimeURL;
    private String contentURL;
    /**
     * Primitive int that reads 0 until set; it is stored and returned with no range check.
     */
    private int maxEntries;
    /**
     * Starts true; setUpscale can turn it off.
     */
    private boolean upscale = true;

    public String getPrimetimeURL() {
        return primetimeURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getDeck() {
        return deck;
    }

    public void setDeck(String deck) {
        this.deck = deck;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public String getContentURL() {
        return contentURL;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public boolean getUpscale() {
        return upscale;
    }

    public void setUpscale(boolean upscale) {
        this.upscale = upscale;
    }

}
