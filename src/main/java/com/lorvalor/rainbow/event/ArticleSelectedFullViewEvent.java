package com.lorvalor.rainbow.event;

/**
 * Generic event posted when an article link that will get us to the full view is tapped.
 */
public final class ArticleSelectedFullViewEvent {

    /**
     * Public and mutable; the constructor stores the key unchecked.
     */
    public String pageKey;

    public ArticleSelectedFullViewEvent(String pageKey) {
        this.pageKey = pageKey;
    }
}
