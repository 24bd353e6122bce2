/*
 * Handles the left menu's refresh entry. It closes the menu, requests a single sync from the
 * application and checks backend health.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.views.LeftMenuNewGen;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

final class MainActivity$18 implements LeftMenuNewGen.OnRefreshClickListener {
    final MainActivity this$0;

    MainActivity$18(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onRefreshClicked() {
        // Outside preview, pendingPreviewPage is set to 0, so the closed handler calls
        // autoScaleOut as long as no page jump is pending.
        if (this.this$0.pager.getViewState() != RainbowViewPager.ViewState.PREVIEW) {
            this.this$0.pendingPreviewPage = 0;
        }
        this.this$0.slidingMenu.showContent(true);
        RainbowApplication.getInstance().requestSingleSync(false, true);
        this.this$0.checkBackendHealth();
    }
}
