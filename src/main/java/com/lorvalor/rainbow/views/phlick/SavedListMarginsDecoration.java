/*
 * Gives each saved-article row margins from one base Rect. The left and right sides are always
 * doubled, and the top of the first row and the bottom of the last row are doubled too. When the
 * context implements ContentFragment.ExtraSpaceEndOfFragmentListener, each non-negative value it
 * emits becomes extra space below the last row.
 */
package com.lorvalor.rainbow.views.phlick;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.fragments.ContentFragment;

import rx.Observable;
import rx.Subscriber;

public final class SavedListMarginsDecoration extends RecyclerView.ItemDecoration {
	private final Rect margins;
	int extraSpaceAfterLastItem;

	public SavedListMarginsDecoration(Rect margins, Context context) {
		this.margins = margins;
		if (context instanceof ContentFragment.ExtraSpaceEndOfFragmentListener) {
			Observable<Integer> observable = ((ContentFragment.ExtraSpaceEndOfFragmentListener) context).addExtraSpaceAtEndOfFragment();
			observable.subscribe(new Subscriber<Integer>() {
				@Override
				public void onCompleted() {
				}

				@Override
				public void onError(Throwable e) {
				}

				@Override
				public void onNext(Integer integer) {
					// Negative values are ignored and the last accepted value is kept. Errors and
					// completion change nothing.
					if (integer >= 0) {
						extraSpaceAfterLastItem = integer;
					}
				}
			});
		}
	}


	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// The cast holds for holders from SavedArticlesListAdapter, whose holder type is
		// SavedArticleListEmptyVH. isFirst and _isLast reflect the last bindPosition call.
		SavedArticleListEmptyVH vh = (SavedArticleListEmptyVH) parent.getChildViewHolder(view);
		if (vh.isFirst() && vh._isLast) {
			// With margins of 8 and extra space of 50, a single row gets 16 on every side plus 50
			// at the bottom. A middle row gets 16, 8, 16, 8, so neighbouring rows sit 16 apart.
			outRect.set(margins.left * 2, margins.top * 2, margins.right * 2, margins.bottom * 2 + extraSpaceAfterLastItem);
		} else if (vh._isLast) {
			outRect.set(margins.left * 2, margins.top, margins.right * 2, margins.bottom * 2 + extraSpaceAfterLastItem);
		} else if (vh.isFirst()) {
			outRect.set(margins.left * 2, margins.top * 2, margins.right * 2, margins.bottom);
		} else {
			outRect.set(margins.left * 2, margins.top, margins.right * 2, margins.bottom);
		}
	}
}
