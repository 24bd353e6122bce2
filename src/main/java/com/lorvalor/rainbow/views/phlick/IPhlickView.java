package com.lorvalor.rainbow.views.phlick;

/**
 * Interface to represent Phlick's view state
 */
public interface IPhlickView {

    /**
     * This method checks if the current view is browse view. The browsing implies that you are not reading full article.
     * You are browsing the list to choose article to read.
     * @return <code>true</code> if this is the case, <code>false</code> otherwise.
     */
    boolean isBrowseView();
}
