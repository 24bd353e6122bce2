/*
 * Splits the items into saved articles, whose section id matches the top_story string ignoring
 * case, and live articles. setItems gives the full list to the parent adapter, then fills the live
 * and saved fragment adapters, reports both counts to the listener and refreshes the saved list
 * adapter. _savedCount carries the saved count over to the next call.
 */
package com.lorvalor.rainbow.views.phlick;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.views.ArticleFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public final class PhlickSavedSliderAdapter extends ArticleFragmentAdapter {

    private int _savedCount = 0;
    public final ArticleFragmentAdapter _liveArticlesAdapter;
    public final ArticleFragmentAdapter _savedArticlesAdapter;
    public final SavedArticlesListAdapter _savedArticlesListAdapter;
    private final String _savedSectionId;
    /**
     * May be null, in which case setItems skips the count callback.
     */
    SavedCountListener _savedCountListener;

    public interface ControlsClickListener {
        void onShare(NativeContent content, NativeContentStub item);

        void onFavorites(NativeContent content, NativeContentStub item);
    }

    public interface SavedCountListener {
        void changeSavedCount(int savedCount, int liveCount);
    }

    public PhlickSavedSliderAdapter(FragmentManager fm, Context context) {
        super(fm, context);

        _liveArticlesAdapter = new ArticleFragmentAdapter(fm, context);
        _savedArticlesAdapter = new ArticleFragmentAdapter(fm, context);

        _savedArticlesListAdapter = new SavedArticlesListAdapter(context);
        _savedSectionId = context.getString(R.string.top_story);
    }

    @Override
    public final void setItems(List<NativeContentStub> items) {
        super.setItems(items);

        List<NativeContentStub> savedArticles = new ArrayList<>();
        List<NativeContentStub> liveArticles = new ArrayList<>(items);
        savedArticles.clear();

        // remove saved items from liveArticles list and add them to savedArticles
        for (int i = liveArticles.size() - 1; i >= 0; i--) {
            NativeContentStub item = liveArticles.get(i);
            // The backward walk keeps remove(i) from shifting unvisited items, and add(0, ...)
            // keeps saved items in list order; saved items at indices 1 and 4 give [item1, item4].
            if (_savedSectionId.equalsIgnoreCase(item.getSectionId())) {
                liveArticles.remove(i);
                savedArticles.add(0, item);
            }
        }

        // reverse saved articles list
        savedArticles = revertList(savedArticles);

        // savedArticles is now reversed, e.g. [item4, item1].
        _liveArticlesAdapter.setItems(liveArticles);
        // The saved adapter is left alone only when the last call had one saved item, this one has
        // none, and it has observers.
        if (_savedCount != 1 || savedArticles.size() != 0 || !_savedArticlesAdapter.hasObservers()) {
            _savedArticlesAdapter.setItems(savedArticles);
        }

        if (_savedCountListener != null) {
            _savedCountListener.changeSavedCount(savedArticles.size(), liveArticles.size());
        }

        // Stored after the listener runs, so the next setItems compares against this call's count.
        _savedCount = savedArticles.size();

        _savedArticlesListAdapter._items.clear();
        _savedArticlesListAdapter._items.addAll(savedArticles);
        _savedArticlesListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns a new list in reverse order and leaves the input as it was.
     */
    private static List<NativeContentStub> revertList(List<NativeContentStub> listToRevert) {
        List<NativeContentStub> reversedList = new ArrayList<>(listToRevert.size());

        for (int i = listToRevert.size() - 1; i >= 0; i--) {
            reversedList.add(listToRevert.get(i));
        }

        return reversedList;
    }
}
