/*
 * Feeds a fragment pager from a list of content stubs and builds a fragment type matching each
 * stub. setArticles replaces the list and rebuilds the URL and key lookup maps. On a forced update
 * it also records, for each old page that has a fragment, that page's new position.
 * notifyDataSetChanged then makes the pager ask getItemPosition about each fragment, which uses
 * those recorded positions on a forced pass and otherwise keeps only the visible pages and
 * fragments still matching their stub. finishUpdate clears the forced flag, so it lasts for one
 * update pass.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvalor.rainbow.adapters.RainbowFragmentStatePagerAdapter;
import com.lorvalor.rainbow.fragments.AdFragment;
import com.lorvalor.rainbow.fragments.AmazonFTLoginPromoFragment;
import com.lorvalor.rainbow.fragments.ArticleFragment;
import com.lorvalor.rainbow.fragments.ContentFragment;
import com.lorvalor.rainbow.fragments.FreetrialFragment;
import com.lorvalor.rainbow.fragments.HoroscopeFragment;
import com.lorvalor.rainbow.fragments.SponsoredContentFragment;
import com.lorvalor.rainbow.fragments.comics.ComicsFragment;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.FreeTrialAdContentStub;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.LoginPromoContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticlesPagerAdapter extends RainbowFragmentStatePagerAdapter {
    public List<NativeContentStub> articles = new ArrayList<NativeContentStub>();

    /**
     * Maps content URL to page index, rebuilt by each setArticles call. With duplicate URLs the
     * later index wins.
     */
    final Map<String, Integer> urlToPage = new HashMap<String, Integer>();
    /**
     * Maps a stub's makeKey value to page index; it is replaced on each setArticles call and
     * shares the URL map's duplicate rule.
     */
    Map<String, Integer> keyToPage = new HashMap<String, Integer>();

    private static final String TAG = "ArticlesPagerAdapter";
    /**
     * Maps old page index to new page index, or POSITION_NONE when the stub is gone; it is filled
     * only on forced updates.
     */
    private final SparseIntArray newPositions = new SparseIntArray();
    private final RainbowViewPager pager;
    /**
     * While true, every fragment is reported as POSITION_NONE, so the pager recreates all of them.
     */
    public boolean isThemeChanged = false;
    private  boolean forceUpdate;
    private final FragmentManager fm;

    public ArticlesPagerAdapter(FragmentManager fm, RainbowViewPager pager, Context context) {
        super(fm);
        this.fm=fm;
        this.pager=pager;

    }



    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        forceUpdate = false;
        super.finishUpdate(container);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Finds the fragment's page by comparing it against getFragment(i) for each index in the
        // current list.
        final RainbowViewPager.ViewState viewState = pager.getViewState();
        int index = -1;
        for (int i = 0; i < articles.size(); i++) {
            Fragment fragment = (Fragment) getFragment(i);
            if(null != object&& object.equals(fragment)) {
                index = i;
                break;
            }
        }

        if (index == -1 || isThemeChanged) {
            return POSITION_NONE;
        }

        if (forceUpdate) {
            // Forced pass: the recorded map decides. Example: old page 3 mapped to 5 returns 5,
            // mapped to 3 returns POSITION_UNCHANGED, and absent or removed (negative) returns
            // POSITION_NONE.
            int newPosition = newPositions.get(index, -1);
            if (newPosition < 0) {
                return POSITION_NONE;
            }
            // recreate article fragments whose content is newer than the one they were created with
            boolean timestampFlag = false;
            if (object instanceof ArticleFragment) {
                ArticleFragment fragment = (ArticleFragment) object;
                NativeContentStub stub = articles.get(newPosition);
                // The fragment's initial last-modified value is compared with the stub now at its
                // new position.
                timestampFlag = (fragment.getInitialContentLmt() < stub.getLmt());
                if (timestampFlag) {
                    return POSITION_NONE;
                }
            }

            if (newPosition == index) {
                return POSITION_UNCHANGED;
            } else {
                return newPosition;
            }
        } else {
            // Normal pass: only the current page survives, plus the next one in preview state.
            // Example: with current 4 in preview, pages 4 and 5 stay.
            int current = pager.getCurrentItem();
            int result;

            if (viewState == RainbowViewPager.ViewState.PREVIEW) {
                if (index == current || index == (current + 1)) {
                    result = POSITION_UNCHANGED;
                } else {
                    result = POSITION_NONE;
                }
            } else {
                if (index == pager.getCurrentItem()) {
                    result = POSITION_UNCHANGED;
                } else {
                    result = POSITION_NONE;
                }
            }

            if (object instanceof ArticleFragment) {
                ArticleFragment fragment = (ArticleFragment) object;
                // keep the fragment while it still shows the stub at this position
                if (result == POSITION_NONE && articles.get(index).equals(fragment.getNativeContentStub())) {
                    result = POSITION_UNCHANGED;
                }
            }

            return result;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {

        if (articles == null) {
            return 0;
        }

        return articles.size();
    }




    /**
     * The caller's list is copied, so later changes to it don't reach the adapter; null becomes an
     * empty list.
     */
    public final void setArticles(List<NativeContentStub> articleList, boolean forceUpdate) {

        Map<String, Integer> oldUrlToPage = Collections.emptyMap();

        // The old positions must be captured before the list is replaced, because both articles
        // and getFragment indexes still refer to the old pages here.
        if (forceUpdate) {
            oldUrlToPage = new HashMap<String, Integer>();
            for (int i = 0; i < articles.size(); i++) {
                NativeContentStub stub = articles.get(i);
                Fragment f = (Fragment) getFragment(i);
                if (f != null) {
                    oldUrlToPage.put(stub.getContentUrl(), i);
                }
            }
        }

        if (null != articleList) {
            articles = new ArrayList<NativeContentStub>(articleList);
        } else {
            articles = new ArrayList<NativeContentStub>();
        }

        urlToPage.clear();
        keyToPage = new HashMap<String, Integer>(articles.size());

        int index = 0;
        for (NativeContentStub article : articles) {
            urlToPage.put(article.getContentUrl(), index);
            keyToPage.put(article.makeKey(), index);
            index++;
        }

        newPositions.clear();

        if (forceUpdate) {

            // Example: URL A moved from page 2 to page 0 gives put(2, 0), and URL B dropped from
            // page 3 gives put(3, POSITION_NONE).
            for (Map.Entry<String, Integer> entry : oldUrlToPage.entrySet()) {

                // put key of new position to old position value
                Integer newPosition = urlToPage.get(entry.getKey());

                if (newPosition == null) {
                    newPosition = POSITION_NONE;
                }

                newPositions.put(entry.getValue(), newPosition);
            }
        }
        notifyDataSetChanged(forceUpdate);
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * The flag is set before the base notify because that call is what triggers getItemPosition.
     */
    private void notifyDataSetChanged(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        super.notifyDataSetChanged();
    }

    @Deprecated
    public final int getPageForUrl(final String url) {
        // Returns -1 for an unknown URL.
        Integer index = urlToPage.get(url);
        return (index == null)?-1:index;
    }

    /**
     * Returns null for an out-of-range position; getArticleItem behaves the same.
     */
    public final NativeContentStub getContentStub(int position) {
        if (articles != null && position >= 0 && position < articles.size()) {
            return articles.get(position);
        }
        return null;
    }

    public final NativeContentStub getArticleItem(int position) {
        if (articles == null || articles.size() == 0) {
            return null;
        }

        if (position >= 0 && position < articles.size()) {
            return articles.get(position);
        }
        return null;
    }

    /**
     * Builds the key the same way makeKey does on each stub, so it matches keyToPage entries.
     */
    public final int getPageForKey(String contentUrl, String contentType) {
        return getPageForKey(NativeContentStub.makeKey(contentUrl, contentType));
    }

    public final int getPageForKey(String key) {
        final Integer index = keyToPage.get(key);
        return (index == null)?-1:index;
    }

    public final void setCarouselVisibility(int position, boolean isVisible) {
        // The flag is stored on the fragment for later, and applied at once only if its carousel
        // view already exists.
        Fragment fragment = getFragment(position);
        if (fragment instanceof ArticleFragment) {
            ArticleFragment articleFragment = (ArticleFragment) fragment;
            articleFragment.isCarouselVisible = isVisible;
            if (articleFragment.carouselView != null) {
                articleFragment.carouselView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public final void setFragmentIsOpenedFromCarousel(int position,int carouselPagePositon) {
        // Only ArticleFragment pages are told which carousel page opened them; other pages are
        // ignored.
        Fragment fragment = getFragment(position);
        if (fragment instanceof ArticleFragment) {
            ArticleFragment articleFragment = (ArticleFragment) fragment;
            articleFragment.wasLaunchedFromCarousel(carouselPagePositon);

        }
    }

    @Override
    public final Fragment getItem(int position) {
        ContentFragment f;
        // Out-of-range positions yield null. Ad stubs split into AdFragment or
        // SponsoredContentFragment by their native-content flag.
        if (position >= 0 && position < articles.size()) {
            Log.d(TAG, "New article fragment created at:" + String.valueOf(position));
            NativeContentStub stub = articles.get(position);
            if (stub instanceof AdContentStub) {
                AdContentStub adContentStub = (AdContentStub) stub;
               if(!adContentStub.isNativeContentAd()){
                f = AdFragment.getInstance((AdContentStub) stub);
               } else {
				   f = SponsoredContentFragment.getInstance(adContentStub);
               }
            } else if (stub instanceof ComicsContentStub) {
               f = ComicsFragment.createInstance((ComicsContentStub) stub);
            } else if (stub instanceof FreeTrialAdContentStub) {
               f = FreetrialFragment.getInstance((FreeTrialAdContentStub) stub);
            } else if (stub instanceof HoroscopeContentStub) {
               f = HoroscopeFragment.createInstance((HoroscopeContentStub) stub);
            }  else if (stub instanceof LoginPromoContentStub) {
               f = new AmazonFTLoginPromoFragment();
            } else {
                if (stub.getContentUrl() != null && stub.getContentUrl().startsWith("ad://")) {
                    Log.e(ArticlesPagerAdapter.class.getSimpleName(), String.format("ContentFragment url(%s) is an AdFragment url not an ArticleFragment url", stub.getContentUrl()));
                }
               f = ArticleFragment.getInstance(stub);
            }
            return f;
        }
        return null;
    }
}
