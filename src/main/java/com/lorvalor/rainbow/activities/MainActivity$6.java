/*
 * Page-change listener for the article pager. On each selection it advances or stops the user
 * guide and publishes a full-view selection event. It also marks the article's section active in
 * the section list and scrolls to it, marks the article read in full view while the menu is
 * closed, tracks an ad view when an ad is on screen, and hides the carousel. The selected index
 * waits in pendingPage until the scroll state reaches 0, and the ad swipe check then runs once for
 * it.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.adapters.SectionsListAdapter;
import com.lorvalor.rainbow.event.ArticleSelectedFullViewEvent;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.util.ads.AdTracking;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;
import com.elberen.ad.module.AdRequest;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

final class MainActivity$6 implements RainbowViewPager.OnPageChangeListener {
    /**
     * Integer.MIN_VALUE means no selection is waiting; the field is set in onPageSelected and
     * reset when the scroll state becomes 0.
     */
    public int pendingPage;
    final MainActivity this$0;

    MainActivity$6(MainActivity mainActivity) {
        this.this$0 = mainActivity;
        this.pendingPage = Integer.MIN_VALUE;
    }

    public final void onPageScrolled(int i, float f, int i2) {
        this.this$0.onPagerScrolled();
    }

    public final void onPageSelected(int i) {
        if (this.this$0.userGuideController != null) {
            UserGuideController userGuideController = this.this$0.userGuideController;
            // User guide status 2 or 4 ends the guide on any page change. Status 3 moves to 4 and
            // calls hideCenterHint with a pinch-hint callback and the arguments 2000 and 4.
            if (userGuideController.userGuideStatus == 2 || userGuideController.userGuideStatus == 4) {
                userGuideController.stopUserGuide();
            } else if (userGuideController.userGuideStatus == 3) {
                userGuideController.userGuideStatus = 4;
                userGuideController.hideCenterHint(new UserGuidePinchHintCallback(userGuideController), 2000, 4);
            }
        }
        this.pendingPage = i;
        NativeContentStub articleItem = this.this$0.pagerAdapter.getArticleItem(i);
        if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
            EventBus.getDefault().post(new ArticleSelectedFullViewEvent(articleItem.makeKey()));
        }
        if (articleItem != null) {
            articleItem.getSectionId();
        }
        // Mark the section of the selected article as active
        SectionsListAdapter sectionsListAdapter = this.this$0.sectionsListAdapter;
        String sectionId = articleItem.getSectionId();
        // The section is matched by id. The matching index becomes active, and the list is redrawn
        // only when that index actually changes.
        if (sectionsListAdapter.sections != null && sectionId != null) {
            Iterator<SectionLayout> iterator = sectionsListAdapter.sections.iterator();
            while (iterator.hasNext()) {
                SectionLayout sectionLayout = iterator.next();
                if (sectionId.equals(sectionLayout.getId())) {
                    int indexOf = sectionsListAdapter.sections.indexOf(sectionLayout);
                    if (sectionsListAdapter.activeSection != indexOf) {
                        sectionsListAdapter.activeSection = indexOf;
                        sectionsListAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
        int activeSection = this.this$0.sectionsListAdapter.activeSection;
        // A negative active index means no section is selected, so the list is not scrolled.
        if (activeSection >= 0) {
            this.this$0.sectionsListView.smoothScrollToPosition(activeSection);
        }
        if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW && !this.this$0.slidingMenu.isMenuShowing()) {
            this.this$0.markArticleAsRead(this.this$0.pager.getCurrentItem());
        }
        // An ad on page i is tracked. Otherwise, in preview, the page at i + 1 is checked, because
        // it is shown beside page i.
        AdContentStub adContentStub = null;
        if (articleItem instanceof AdContentStub) {
            adContentStub = (AdContentStub) articleItem;
        } else if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.PREVIEW) {
            articleItem = this.this$0.pagerAdapter.getArticleItem(i + 1);
            if (articleItem != null && articleItem instanceof AdContentStub) {
                adContentStub = (AdContentStub) articleItem;
            }
        }
        if (adContentStub != null) {
            MainActivity mainActivity = this.this$0;
            String viewType = mainActivity.getViewType();
            if (mainActivity != null && adContentStub != null) {
                // A VIEW ad request carrying the activity's view type is filled with the ad's
                // generic info and sent for tracking.
                AdRequest adRequest = new AdRequest();
                adRequest.setAction(AdRequest.Action.VIEW);
                adRequest.viewType = viewType;
                AdTracking.setGenericAdInfoAndTrack(mainActivity, adRequest, adContentStub);
            }
        }
        this.this$0.hideCarousel(i);
    }

    public final void onPageScrollStateChanged(int i) {
        // Only scroll state 0 runs the ad check for the settled page. Resetting pendingPage
        // afterwards keeps the check from repeating on the next state change.
        if (i == 0) {
            if (this.pendingPage >= 0) {
                this.this$0.checkSwipeForAds(this.pendingPage);
            }
            this.pendingPage = Integer.MIN_VALUE;
        }
    }
}
