/*
 * Listens for overscroll on the article pager and, only when the reported value is 1, lets the
 * activity show the paywall if needed.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

final class MainActivity$5 implements RainbowViewPager.OnOverscrolledListener {
    final MainActivity this$0;

    MainActivity$5(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onOverscroll(int i) {
        if (i == 1) {
            this.this$0.showPaywallIfNeeded();
        }
    }
}
