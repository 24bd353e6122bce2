/*
 * Fills the left panel of a saved-article row with a scaled title, and an optional deck, taken
 * from the article's first item. Colours, template and font scale are fixed at construction.
 * setArticleLeftItem supplies the texts for the current article, or hides the panel when the
 * content does not match.
 */
package com.lorvalor.rainbow.views.phlick;

import android.view.View;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.nativecontent.AutoBrightItem;
import com.lorvalor.rainbow.model.nativecontent.DeckItem;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.TitleItem;
import com.lorvalor.rainbow.views.ScaledTextAutoBrightView;

final class SavedArticleListScaledTextVH extends SavedArticleListAbstractVH {
	private final ScaledTextAutoBrightView autoBrightView;

	public SavedArticleListScaledTextVH(View itemView, int colorSectionBg, int colorSectionFont, int template, float fontScaleRatio) {
		super(itemView);
		this.autoBrightView = itemView.findViewById(R.id.left_view);
		autoBrightView.setTemplateData(colorSectionBg, colorSectionFont, template, fontScaleRatio);
	}

	@Override
	protected void setArticleLeftItem(int colorSectionFont, int colorLetter) {
		// Reset to visible because a recycled holder may have been hidden for a previous article.
		autoBrightView.setVisibility(View.VISIBLE);
		if (_article.getItems() != null && _article.getItems().length > 0) {
			if (_article.getItems()[0] instanceof AutoBrightItem) {
				AutoBrightItem autobright = (AutoBrightItem) _article.getItems()[0];
				Item[] resuts = autobright.getContent();
				// Accepts a TitleItem first, optionally followed by a DeckItem. [Title] shows the
				// title with a null deck and [Title, Deck] shows both. [Title, Image] or an empty
				// array hides the panel.
				if (resuts != null && resuts.length > 0 && resuts[0] instanceof TitleItem && (resuts.length <= 1 || resuts[1] instanceof DeckItem)) {
					final String title = ((TitleItem) resuts[0]).getContent();
					final String deck;
					if (resuts.length > 1 && resuts[1] instanceof DeckItem) {
						deck = ((DeckItem) resuts[1]).getContent();
					} else {
						deck = null;
					}
					autoBrightView.setTexts(title, deck);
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
