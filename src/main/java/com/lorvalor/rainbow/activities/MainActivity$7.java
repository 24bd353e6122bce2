/*
 * Reacts to the pager switching between full view and preview. It broadcasts the state change and
 * updates text-to-speech for the new mode. In full view it starts the read timer for the current
 * article, posts a full-view selection event and records an expand tracking event unless page
 * tracking is blocked. Finally it shows the carousel on the current page and its partner in full
 * view, and hides it otherwise.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.event.ArticleSelectedFullViewEvent;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

import de.greenrobot.event.EventBus;

final class MainActivity$7 implements RainbowViewPager.OnViewStateChangedListener {
    final MainActivity this$0;

    MainActivity$7(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onViewStateChanged(RainbowViewPager.ViewState oldState, RainbowViewPager.ViewState newState) {
        EventBus.getDefault().post(new RainbowViewPager.ViewPagerStateChangedEvent(oldState, newState));
        // Text-to-speech is told whether the pager is now in preview and whether its player was
        // playing, as stored in preferences.
        this.this$0.getTextToSpeechManager().handleStateChange(this.this$0.pager.getViewState() == RainbowViewPager.ViewState.PREVIEW, PrefUtils.getTextToSpeechPlayerIsPlaying(this.this$0.getApplicationContext()));
        int currentItem = this.this$0.pager.getCurrentItem();
        NativeContentStub contentStub = this.this$0.getContentStub(currentItem);
        if (!(contentStub == null || this.this$0.pager.getViewState() != RainbowViewPager.ViewState.FULLVIEW)) {
            this.this$0.startReadTimer(contentStub.getContentUrl());
            EventBus.getDefault().post(new ArticleSelectedFullViewEvent(contentStub.makeKey()));
        }
        // isTrackPagesBlocked suppresses only the expand tracking; the read timer and the event
        // above still run.
        if (!(this.this$0.isTrackPagesBlocked || this.this$0.pager == null)) {
            NativeContentStub contentStub2 = this.this$0.getContentStub(this.this$0.pager.getCurrentItem());
            TrackingInfo omnitureFromCache = Measurement.getOmnitureFromCache(contentStub2);
            if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
                Measurement.trackExpand(this.this$0.getApplicationContext(), "pinch", contentStub2 == null ? "<unknown section>" : contentStub2.getSectionId(), omnitureFromCache == null ? null : omnitureFromCache.getPageName(), contentStub2 == null ? "<unknown-type>" : contentStub2.isAdContent() ? "advertisement" : "article", "", contentStub2, omnitureFromCache, false);
            }
        }
        // Full view shows the carousel on the current page and its preview partner
        if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
            this.this$0.pagerAdapter.setCarouselVisibility(currentItem, true);
            // The partner is the other page of the even–odd pair: page 6 pairs with 7, and page 7
            // pairs with 6.
            this.this$0.pagerAdapter.setCarouselVisibility(currentItem % 2 == 0 ? currentItem + 1 : currentItem - 1, true);
            return;
        }
        // Outside full view, the activity's hideCarousel handles the current page.
        this.this$0.hideCarousel(currentItem);
    }
}
