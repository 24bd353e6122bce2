/*
 * A vertical RecyclerView for saved articles that installs its own layout manager, a margin
 * decoration and a shadow decoration, and works out the saved section's background and font
 * colours when created. Setting an adapter copies the click listener and those colours into it. A
 * scroll listener registered here also gets extra onScrolled calls from the layout manager on
 * scroll steps where the signed distance consumed is greater than the distance requested.
 */
package com.lorvalor.rainbow.views.phlick;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.util.Utils;

public class SavedArticlesList extends RecyclerView {
	private SavedArticlesListAdapter _adapter;
	private LinearLayoutManager _layoutManager;
	private OnItemClickListener _listener;

	public SavedArticlesList(Context context) {
		super(context);
		init(context);
	}

	public SavedArticlesList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SavedArticlesList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Both constructor paths reach init exactly once, because the two-argument constructor
	 * delegates to the three-argument one.
	 */
	private void init(Context context) {
		_layoutManager = new LManager(context, LinearLayoutManager.VERTICAL, false);
		setLayoutManager(_layoutManager);

		int margins = context.getResources().getDimensionPixelSize(R.dimen.default_base_margin);
		// One pixel margin is given for all four sides, and the decoration doubles parts of it
		// depending on where the row sits.
		addItemDecoration(new SavedListMarginsDecoration(new Rect(margins, margins, margins, margins), context));
		SavedListShadowDecorator shadowDecor = new SavedListShadowDecorator();
		shadowDecor.setShadowWidth(getContext().getResources().getDimensionPixelSize(R.dimen.default_list_shadow));
		addItemDecoration(shadowDecor);

		// Colours are computed here, before any adapter exists, so setAdapter can hand them over.
		// When no layout is cached for the saved section id, the resource colours are used as they
		// are.
		SectionLayout savedArticlesLayout = RainbowApplication.getInstance().getCacheManager().getLayout(context.getString(R.string.saved_section_id));
		if (savedArticlesLayout != null) {
			sectionColor = Utils.parseColor(savedArticlesLayout.getBgcolor(), getResources().getColor(R.color.saved_list_theme_color));
			fontColor = Utils.parseColor(savedArticlesLayout.getFontColor(), getResources().getColor(R.color.saved_list_text_light));
		} else {
			sectionColor = getResources().getColor(R.color.saved_list_theme_color);
			fontColor = getResources().getColor(R.color.saved_list_text_light);
		}
	}

	/**
	 * Can be called before or after setAdapter, because the listener is stored here and copied
	 * into the adapter in either order.
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		_listener = onItemClickListener;
		if(_adapter != null)
			_adapter._listener = _listener;
	}

	@Override
	public void setAdapter(Adapter adapter) {
        // Any other adapter is rejected with IllegalArgumentException, because the fields written
        // below exist only on SavedArticlesListAdapter.
        if (adapter instanceof SavedArticlesListAdapter == false)
            throw new IllegalArgumentException("adapter is expected to implement SavedArticlesListAdapter");

		_adapter = (SavedArticlesListAdapter) adapter;
		super.setAdapter(_adapter);
		_adapter._listener = _listener;
		_adapter.sectionColor = sectionColor;
		_adapter.fontColor = fontColor;
	}

	@Override
	public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
		super.setOnScrollListener(onScrollListener);
		// Kept so LManager can call the same listener directly.
		this.onScrollListener = onScrollListener;
    }

    private RecyclerView.OnScrollListener onScrollListener;
	private int sectionColor;
	private int fontColor;

    final class LManager extends LinearLayoutManager {

        public LManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            int yScrolled = super.scrollVerticallyBy(dy, recycler, state);
            // Fires when the consumed distance is greater than the requested one in signed terms.
            // For example, dy -30 with only -10 consumed gives -20, so the listener gets
            // onScrolled with dx 0 and the requested dy of -30. A fully consumed step such as 30
            // and 30 gives 0 and does not fire.
            if (dy - yScrolled < 0) {
                if (onScrollListener != null)
                    onScrollListener.onScrolled(SavedArticlesList.this, 0, dy);
            }
            return yScrolled;
        }
    }

    public interface OnItemClickListener {
		void onItemClick(NativeContentStub article, int position);
	}
}
