/*
 * Saved-article row that shows the article's first item as a network image in the left view, which
 * is set up once in the constructor with an expected aspect ratio of 1. On each bind with an
 * article, setArticleLeftItem expects that first item to be an ImageItem and loads its URL through
 * the application's animated image loader.
 */
package com.lorvalor.rainbow.views.phlick;

import android.view.View;

import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.nativecontent.ImageItem;

final class SavedArticleListImageVH extends SavedArticleListAbstractVH {

    private final NetworkAnimatedImageView imageView;

    public SavedArticleListImageVH(final View view) {
        super(view);
        this.imageView = (NetworkAnimatedImageView) view.findViewById(R.id.left_view);
        imageView.needSizeDirty = false;
        imageView.setExpectedAspectRatio(1f);
    }

    @Override
    protected final void setArticleLeftItem(int color, int fontColor) {
        // A null or empty item array gives no image, which leaves the view INVISIBLE so the row
        // layout keeps its space.
        ImageItem image = _article.getItems() != null && _article.getItems().length > 0 ? (ImageItem) _article.getItems()[0] : null;

        imageView.setVisibility(image == null ? View.INVISIBLE : View.VISIBLE);

        if (image != null) {
            imageView.setImageUrl(image.getImageURL(), RainbowApplication.getInstance().animatedImageLoader);
        }
    }
}
