package com.lorvalor.rainbow.event;

/**
 * Generic event posted when we need to move to an article by ID. This will coordinate with the correct adapters on
 * bundle AND section pages (article views). The adapters will have to process this event and move themselves as
 * necessary.
 */
public final class PositionToArticleEvent {
    public String contentUrl;
    /**
     * Not set by the constructor. It stays null unless the poster assigns it after creating the
     * event.
     */
    public String contentUrlOfParentArticle;
    public boolean savePreviousArticlePosition;

    /**
     * Create event.
     *
     * @param contentUrl                  Content URL of the article to position to
     * @param savePreviousArticlePosition whether the position of the previous article should be saved.
     */
    public PositionToArticleEvent(String contentUrl, boolean savePreviousArticlePosition) {
        this.contentUrl = contentUrl;
        // contentUrl is stored without a null check.
        this.savePreviousArticlePosition = savePreviousArticlePosition;
    }

}
