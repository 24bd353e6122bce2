/*
 * Runs once the sliding menu on the enclosing MainActivity has finished closing. It applies a page
 * jump that was queued while the menu was open, or else starts a pending zoom-out, and then
 * refreshes the badge.
 */
package com.lorvalor.rainbow.activities;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

final class MainActivity$10 implements SlidingMenu.OnClosedListener {
    final MainActivity this$0;

    MainActivity$10(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onClosed() {
        if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.PREVIEW) {
            this.this$0.checkBack = 4;
        }
        if (this.this$0.pendingPagePos >= 0) {
            // In preview, pages pair up from even indices, so an odd target steps back one: a
            // pending 5 shows the pair 4–5, while a pending 4 stays 4.
            this.this$0.pager.setCurrentItem(this.this$0.pager.getViewState() != RainbowViewPager.ViewState.PREVIEW || this.this$0.pendingPagePos % 2 == 0 ? this.this$0.pendingPagePos : this.this$0.pendingPagePos - 1, false);
            // A value of -1 means no jump is queued, so a later close takes the other branches.
            this.this$0.pendingPagePos = -1;
        } else if (this.this$0.pendingPreviewPage >= 0) {
            this.this$0.autoScaleOut();
        }
        this.this$0.updateBlueBadge();
    }
}
