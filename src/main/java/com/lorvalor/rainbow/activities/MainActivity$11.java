/*
 * Reacts to the sliding menu starting to close. It may swap the toggle button's background and
 * refresh the left menu, then unchecks the toggle, and in full view marks the shown article as
 * read.
 */
package com.lorvalor.rainbow.activities;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

final class MainActivity$11 implements SlidingMenu.OnCloseListener {
    final MainActivity this$0;

    MainActivity$11(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onClose() {
        // The comics controller decides whether closing needs an icon change; only then are the
        // background and the left menu reset.
        if (this.this$0.comicsIC.changeIconOnClose()) {
            this.this$0.menuToggle.setBackgroundResource(2131230983);
            this.this$0.leftMenu.refreshMenu();
        }
        this.this$0.menuToggle.setChecked(false);
        if (this.this$0.pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
            this.this$0.markArticleAsRead(this.this$0.pager.getCurrentItem());
        }
    }
}
