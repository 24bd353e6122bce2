/*
 * Handles an article being selected in the left menu by jumping straight to its page, with no menu
 * closing and no tracking. The same null and savedemptyurl filter as the click handler applies,
 * and the paywall may stop the jump.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$16 implements LeftMenuNewGen.OnArticleSelectedListener {
    final MainActivity this$0;

    MainActivity$16(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onArticleSelected(NativeContentStub nativeContentStub) {
        if (nativeContentStub != null && (nativeContentStub.getContentUrl() == null || !nativeContentStub.isNativeContent() || !nativeContentStub.getContentUrl().equals("savedemptyurl"))) {
            if (!RainbowApplication.getInstance().getPaywallConnector().showPaywall(this.this$0)) {
                this.this$0.pendingPagePos = this.this$0.pagerAdapter.getPageForKey(nativeContentStub.getContentUrl(), nativeContentStub.getSectionId());
                // Unlike the click path, the jump is made at once, and pendingPagePos is reset to
                // -1 so the closed handler does not repeat it; a negative position stays stored.
                if (this.this$0.pendingPagePos >= 0) {
                    this.this$0.pager.setCurrentItem(this.this$0.pendingPagePos, false);
                    this.this$0.pendingPagePos = -1;
                }
            }
        }
    }
}
