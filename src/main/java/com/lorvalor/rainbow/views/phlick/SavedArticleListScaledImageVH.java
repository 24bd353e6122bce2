/*
 * Fills the left panel of a saved-article row with a scaled image-and-title preview taken from the
 * article's first item. The constructor sets the panel's colours, template and font scale once.
 * setArticleLeftItem then supplies the image and title for whichever article the holder is
 * showing, and hides the panel when the items do not have the expected shape.
 */
package com.lorvalor.rainbow.views.phlick;

import android.view.View;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.nativecontent.AutoBrightItem;
import com.lorvalor.rainbow.model.nativecontent.ImageItem;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.TitleItem;
import com.lorvalor.rainbow.views.ScaledImageAutoBrightView;

final class SavedArticleListScaledImageVH extends SavedArticleListAbstractVH {
	private final ScaledImageAutoBrightView autoBrightView;

	public SavedArticleListScaledImageVH(View itemView, int colorSectionBg, int colorSectionFont, int template, float fontScaleRatio) {
		super(itemView);
		this.autoBrightView = itemView.findViewById(R.id.left_view);
		// Template data is set once per holder because the adapter builds a separate holder for
		// each view type, and each of those passes a fixed template number here.
		autoBrightView.setTemplateData(null, colorSectionBg, colorSectionFont, template, fontScaleRatio);
	}

	@Override
	protected void setArticleLeftItem(int colorSectionFont, int colorLetter) {
		// Made visible first because a recycled holder may still be INVISIBLE from an earlier
		// article that failed the checks below.
		autoBrightView.setVisibility(View.VISIBLE);
		if (_article.getItems() != null && _article.getItems().length > 0) {
			if (_article.getItems()[0] instanceof AutoBrightItem) {
				AutoBrightItem autobright = (AutoBrightItem) _article.getItems()[0];
				Item[] resuts = autobright.getContent();
				// Needs an ImageItem at index 0 and a TitleItem at index 1, and items after them
				// are ignored. Any other shape leaves the panel INVISIBLE, so the row keeps its
				// space.
				if (resuts != null && resuts.length >= 2 && resuts[0] instanceof ImageItem && resuts[1] instanceof TitleItem) {
					ImageItem image = (ImageItem) resuts[0];
					TitleItem title = (TitleItem) resuts[1];
					autoBrightView.setData(title.getContent(), image.getImageURL(), image.getImageWidth(), image.getImageHeight());
					autoBrightView.setColors(colorSectionFont, colorLetter);
				} else {
					autoBrightView.setVisibility(View.INVISIBLE);
				}
			} else {
				autoBrightView.setVisibility(View.INVISIBLE);
			}
		} else {
			autoBrightView.setVisibility(View.INVISIBLE);
		}
	}
}
