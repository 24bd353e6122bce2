/*
 * Saved-article row variant whose setArticleLeftItem does nothing, so no left-hand element is
 * filled in.
 */
package com.lorvalor.rainbow.views.phlick;

import android.view.View;

final class SavedArticleListEmptyLeftItemVH extends SavedArticleListAbstractVH {

    public SavedArticleListEmptyLeftItemVH(final View view) {
        super(view);
    }

    @Override
    protected final void setArticleLeftItem(int color, int fontColor) {
    }
}
