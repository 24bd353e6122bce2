/*
 * Handles a tap on an article in the left menu. Unless the paywall intercepts, it stores the
 * article's pager position in pendingPagePos and closes the menu; MainActivity$10 reads that field
 * when the menu reports it is closed and resets it to -1. It then records a menu tracking action
 * and navigation tracking: one event for the target page in full view, or one event for each of
 * the two pages shown side by side in preview.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.views.LeftMenuNewGen;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

final class MainActivity$14 implements LeftMenuNewGen.OnArticleItemClickedListener {
    final MainActivity this$0;

    MainActivity$14(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onArticleItemClicked(NativeContentStub nativeContentStub) {
        // Null stubs are ignored, as are native stubs whose content URL equals the literal
        // savedemptyurl. A stub with a null URL passes, because the null test comes first and
        // keeps equals from being called on null.
        if (nativeContentStub != null && (nativeContentStub.getContentUrl() == null || !nativeContentStub.isNativeContent() || !nativeContentStub.getContentUrl().equals("savedemptyurl"))) {
            // Ad items skip the paywall check. For other items, showPaywall returning true ends
            // the handling, so no page is queued and nothing is tracked.
            if (!nativeContentStub.isAdContent() && RainbowApplication.getInstance().getPaywallConnector().showPaywall(this.this$0)) {
                return;
            }
            // The closed handler only jumps when this value is zero or more.
            this.this$0.pendingPagePos = this.this$0.pagerAdapter.getPageForKey(nativeContentStub.getContentUrl(), nativeContentStub.getSectionId());
            this.this$0.slidingMenu.showContent(true);
            String sectionId = nativeContentStub.getSectionId();
            String title = nativeContentStub.getTitle();
            String contentType = "article";
            if (nativeContentStub.isAdContent()) {
                contentType = "advertisement";
            }
            Measurement.trackAction(this.this$0.getApplicationContext(), Events.EVENT_MENU, "menu-left", "article-menu", sectionId, title, contentType, "menu-main-title", this.this$0.getContentStub(this.this$0.pendingPagePos));
            // Tracking uses the stub found at the target page, not the tapped stub. Either that
            // stub or its cached tracking info may be null, which is why the fallback labels are
            // used.
            NativeContentStub nativeContentStub2 = this.this$0.getContentStub(this.this$0.pendingPagePos);
            TrackingInfo omnitureFromCache = Measurement.getOmnitureFromCache(nativeContentStub2);
            String sectionId2;
            String pageName;
            String str2;
            // Full view records a single page-load event. Preview records pinch-view for the
            // target page and, below, for the page after it.
            if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
                sectionId2 = nativeContentStub2 == null ? "<unknown section>" : nativeContentStub2.getSectionId();
                pageName = omnitureFromCache == null ? null : omnitureFromCache.getPageName();
                str2 = "<unknown-type>";
                if (nativeContentStub2 != null) {
                    str2 = nativeContentStub2.isAdContent() ? "advertisement" : "article";
                }
                Measurement.trackNavigation(this.this$0.getApplicationContext(), "menu-left", "page-load", sectionId2, pageName, str2, "", nativeContentStub2, omnitureFromCache, false);
            } else {
                sectionId2 = nativeContentStub2 == null ? "<unknown section>" : nativeContentStub2.getSectionId();
                pageName = omnitureFromCache == null ? null : omnitureFromCache.getPageName();
                str2 = "<unknown-type>";
                if (nativeContentStub2 != null) {
                    str2 = nativeContentStub2.isAdContent() ? "advertisement" : "article";
                }
                Measurement.trackNavigation(this.this$0.getApplicationContext(), "menu-left", "pinch-view", sectionId2, pageName, str2, "", nativeContentStub2, omnitureFromCache, false);
                // In preview two pages are visible, so the neighbouring page is tracked too
                NativeContentStub nativeContentStub3 = this.this$0.getContentStub(this.this$0.pendingPagePos + 1);
                if (nativeContentStub3 != null) {
                    TrackingInfo omnitureFromCache2 = Measurement.getOmnitureFromCache(nativeContentStub3);
                    sectionId2 = nativeContentStub3.getSectionId();
                    pageName = omnitureFromCache2 != null ? omnitureFromCache2.getPageName() : null;
                    str2 = nativeContentStub3.isAdContent() ? "advertisement" : "article";
                    Measurement.trackNavigation(this.this$0.getApplicationContext(), "menu-left", "pinch-view", sectionId2, pageName, str2, "", nativeContentStub3, omnitureFromCache2, false);
                }
            }
            // Target positions 0 and 1, the first pair in preview, also trigger a backend health
            // check.
            if (this.this$0.pendingPagePos <= 1) {
                this.this$0.checkBackendHealth();
            }
        }
    }
}
