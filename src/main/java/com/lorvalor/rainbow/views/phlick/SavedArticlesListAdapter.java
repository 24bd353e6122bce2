/*
 * Adapter behind the saved-articles list: it keeps the article stubs in row order and a map from
 * content URL to the full article content, which is loaded lazily from the database.
 * getItemViewType picks a view type from the loaded content's first item. While that content is
 * missing it starts a background load and returns type 7. onCreateViewHolder maps each type to a
 * layout and a holder class with a fixed template. onBindViewHolder marks each row's position and
 * whether it is last, and passes stub, content, listeners and colours to content holders.
 */
package com.lorvalor.rainbow.views.phlick;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.database.UserPreferenceEntry;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.nativecontent.AutoBrightItem;
import com.lorvalor.rainbow.model.nativecontent.ImageItem;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SavedArticlesListAdapter extends RecyclerView.Adapter<SavedArticleListEmptyVH> {
	/**
	 * Row order: getItemCount and every position lookup read this list.
	 */
	final List<NativeContentStub> _items = new ArrayList<>();
	/**
	 * Full content keyed by the stub's content URL. A missing entry means the article has not been
	 * loaded yet.
	 */
	final Map<String, NativeContent> articlesMap = new HashMap();
	SavedArticlesList.OnItemClickListener _listener;
	/**
	 * Written by SavedArticlesList.setAdapter along with fontColor, and passed into each holder
	 * created or bound afterwards.
	 */
	int sectionColor;
	int fontColor;
	private final LayoutInflater _inflater;
	public PhlickSavedSliderAdapter.ControlsClickListener controlsClickListener;

	public SavedArticlesListAdapter(Context context) {
		_inflater = LayoutInflater.from(context);
		// Stable ids come from each stub's makeId, so a row keeps its id when the list shifts.
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).makeId();
	}

	@Override
	public int getItemViewType(int position) {
		NativeContentStub nativeContentStub = getItem(position);
		// A null stub gets type 7, which onCreateViewHolder serves through its default branch with
		// a plain SavedArticleListEmptyVH.
		if (nativeContentStub == null) {
			return 7;
		} else {
			NativeContent content = articlesMap.get(nativeContentStub.getContentUrl());
			if (content == null) {
				final String contentUrl = nativeContentStub.getContentUrl();
				// Load the saved article from the database, then refresh this row
				new AsyncTask<String, Void, NativeContent>() {
					@Override
					protected NativeContent doInBackground(String... params) {
						CacheManager cacheManager = RainbowApplication.getInstance().getCacheManager();
						UserPreferenceEntry savedEntry = Utils.getUserPreferenceSavedFileEntry(contentUrl, CacheManager.getDb(cacheManager._context));
						if (savedEntry != null && savedEntry.getBinary() instanceof NativeContent) {
							return (NativeContent) savedEntry.getBinary();
						}
						return null;
					}

					@Override
					protected void onPostExecute(NativeContent content) {
						// The row is refreshed only when the content was found; otherwise it would
						// call getItemViewType again, which starts another load.
						if (content != null) {
							articlesMap.put(contentUrl, content);
							notifyItemChanged(position);
						}
					}
				}.execute(contentUrl);
				// The row shows the type-7 holder until onPostExecute stores the content.
				// notifyItemChanged then asks for the type again, and this time the map entry is
				// found.
				return 7;
			} else {
				// The type comes from the first item. AutoBrightItem templates 1, 3, 4, 5, 7 and
				// 10 map to types 0, 2, 3, 4, 5 and 9, and template 2 or any other value maps to
				// type 1. An ImageItem gives 6, and loaded content without either gives 8. For
				// example, template 7 gives type 5, which builds a scaled image holder with
				// template 7 again.
				if (content.getItems() != null && content.getItems().length > 0 && content.getItems()[0] != null) {
					Item autobright = content.getItems()[0];
					if (autobright instanceof AutoBrightItem) {
						int abTemplate = ((AutoBrightItem) autobright).getTemplate();
						switch (abTemplate) {
							case 1:
								return 0;
							case 2:
							default:
								return 1;
							case 3:
								return 2;
							case 4:
								return 3;
							case 5:
								return 4;
							case 7:
								return 5;
							case 10:
								return 9;
						}
					} else if (autobright instanceof ImageItem) {
						return 6;
					}
				}
				return 8;
			}
		}

	}

	@Override
	public int getItemCount() {
		return _items.size();
	}

	/**
	 * ArrayList.get throws for an index outside 0..size-1. The stub itself may be null, which
	 * getItemViewType checks for.
	 */
	private NativeContentStub getItem(int position) {
		return _items.get(position);
	}

	@Override
	public void onViewRecycled(SavedArticleListEmptyVH holder) {
		// Lets the holder drop what bind gave it before the holder is reused for another row.
		holder.unbind();
	}

	@Override
	public SavedArticleListEmptyVH onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		// Types 0, 1, 2 and 9 share the scaled text layout and differ only in the template number
		// passed on; types 3, 4 and 5 do the same with the scaled image layout. Type 7 and any
		// unknown type fall to the default empty holder.
		switch (viewType) {
			case 0:
				view = _inflater.inflate(R.layout.list_item_saved_articles_scaled_text, parent, false);
				return new SavedArticleListScaledTextVH(view, sectionColor, fontColor, 1, 0.25f);
			case 1:
				view = _inflater.inflate(R.layout.list_item_saved_articles_scaled_text, parent, false);
				return new SavedArticleListScaledTextVH(view, sectionColor, fontColor, 2, 0.25f);
			case 2:
				view = _inflater.inflate(R.layout.list_item_saved_articles_scaled_text, parent, false);
				return new SavedArticleListScaledTextVH(view, sectionColor, fontColor, 3, 0.25f);
			case 3:
				view = _inflater.inflate(R.layout.list_item_saved_articles_scaled_image, parent, false);
				return new SavedArticleListScaledImageVH(view, sectionColor, fontColor, 4, 0.25f);
			case 4:
				view = _inflater.inflate(R.layout.list_item_saved_articles_scaled_image, parent, false);
				return new SavedArticleListScaledImageVH(view, sectionColor, fontColor, 5, 0.25f);
			case 5:
				view = _inflater.inflate(R.layout.list_item_saved_articles_scaled_image, parent, false);
				return new SavedArticleListScaledImageVH(view, sectionColor, fontColor, 7, 0.25f);
			case 6:
				view = _inflater.inflate(R.layout.list_item_saved_articles_image, parent, false);
				return new SavedArticleListImageVH(view);
			case 8:
				view = _inflater.inflate(2131493141, parent, false);
				return new SavedArticleListEmptyLeftItemVH(view);
			case 9:
				view = _inflater.inflate(R.layout.list_item_saved_articles_scaled_text, parent, false);
				return new SavedArticleListScaledTextVH(view, sectionColor, fontColor, 10, 0.25f);
			default:
				view = _inflater.inflate(2131493140, parent, false);
				return new SavedArticleListEmptyVH(view);
		}
	}

	@Override
	public void onBindViewHolder(SavedArticleListEmptyVH holder, final int position) {
		// Every holder, including empty ones, learns its position and whether it is the last row,
		// and the margin decoration reads these flags.
		holder.bindPosition(position, position == _items.size() - 1);
		// Only content holders get the stub and its content. The map lookup returns null when
		// nothing has been stored for that URL.
		if (holder instanceof SavedArticleListAbstractVH) {
			NativeContentStub nativeContentStub = getItem(position);
			NativeContent content = articlesMap.get(nativeContentStub.getContentUrl());
			((SavedArticleListAbstractVH)holder).bind(nativeContentStub, content, this, controlsClickListener, sectionColor, fontColor);
		}
	}
}
