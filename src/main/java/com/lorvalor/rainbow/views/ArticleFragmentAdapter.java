/*
 * Builds the pager fragment for each content stub by its kind and keeps lookup tables from content
 * URL and from stub key to page index. setItems refills both tables from the new list before
 * passing it to the superclass, so lookups follow the same order as the pages.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvalor.rainbow.adapters.RecyclerViewFragmentAdapter;
import com.lorvalor.rainbow.fragments.AdFragment;
import com.lorvalor.rainbow.fragments.ArticleFragment;
import com.lorvalor.rainbow.fragments.HoroscopeFragment;
import com.lorvalor.rainbow.fragments.SponsoredContentFragment;
import com.lorvalor.rainbow.fragments.comics.ComicsFragment;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleFragmentAdapter extends RecyclerViewFragmentAdapter {
    /**
     * Public and cleared in place on each setItems, while keyToPage is replaced with a new map.
     */
    public final Map<String, Integer> urlToPage = new HashMap<>();
    Map<String, Integer> keyToPage = new HashMap<>();

    public ArticleFragmentAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public final String getItemTag(int position) {
        // The tag is the same makeKey value that keyToPage indexes, so a fragment's tag can be
        // turned back into its page with getPageForKey.
        return getItem(position).makeKey();
    }

    @Override
    public void setItems(List<NativeContentStub> items) {
        urlToPage.clear();
        keyToPage = new HashMap<>(getItemCount());
        int index = 0;
        for ( NativeContentStub s : items) {
            this.urlToPage.put(s.getContentUrl(), index);
            // When keys or URLs repeat, the later index overwrites the earlier one.
            this.keyToPage.put(s.makeKey(), index);
            index++;
        }
        super.setItems(items);
    }

    public final int getPageForKey(String uniqueKey){
        Integer page = keyToPage.get(uniqueKey);
        // Returns -1 for a key not present in the current items.
        return page == null ? -1 : page;
    }

    @Override
    public final Fragment instantiateFragment(int position, Object item) {
        // Ads become AdFragment unless they are native content ads, which become
        // SponsoredContentFragment; comics and horoscopes get their own fragments, and any other
        // item is cast to NativeContentStub for an ArticleFragment.
        if (item instanceof AdContentStub) {
            AdContentStub adContentStub = (AdContentStub) item;
            if (!adContentStub.isNativeContentAd()) {
                return AdFragment.getInstance(adContentStub);
            }
            return SponsoredContentFragment.getInstance(adContentStub);
        } else if (item instanceof ComicsContentStub){
            ComicsContentStub comicItem = (ComicsContentStub) item;
            return ComicsFragment.createInstance(comicItem);
        } else if (item instanceof HoroscopeContentStub) {
            HoroscopeContentStub horoscopeItem = (HoroscopeContentStub) item;
            return HoroscopeFragment.createInstance(horoscopeItem);
        } else{
            return ArticleFragment.getInstance((NativeContentStub) item);
        }
    }
}
