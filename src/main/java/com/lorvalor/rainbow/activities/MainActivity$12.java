/*
 * Runs when the sliding menu opens. It checks the toggle, rebuilds the left menu's sections while
 * history is not yet added, and highlights one article in the menu. When the comics controller
 * asks to scroll on open, the highlighted article is the first article in the pager's list whose
 * section is comics; otherwise it is the article on the current pager page.
 */
package com.lorvalor.rainbow.activities;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$12 implements SlidingMenu.OnOpenListener {
    final MainActivity this$0;

    MainActivity$12(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onOpen() {
        this.this$0.menuToggle.setChecked(true);
        if (this.this$0.leftMenu != null) {
            LeftMenuNewGen leftMenuNewGen = this.this$0.leftMenu;
            // Sections are re-set with their own current values so the menu is rebuilt; this is
            // skipped once mHasAddedHistory is set or when no history items are stored.
            if (!leftMenuNewGen.mHasAddedHistory && PrefUtils.hasHistoryItems(RainbowApplication.getInstance().getCacheManager()._context)) {
                leftMenuNewGen.setSections(leftMenuNewGen.sections, leftMenuNewGen.mIsEmptyFavorites);
            }
        }
        NativeContentStub nativeContentStub;
        if (this.this$0.comicsIC.scrollOnMenuOpen()) {
            nativeContentStub = null;
            // Find the first comics article
            for (NativeContentStub nativeContentStub2 : this.this$0.pagerAdapter.articles) {
                if ("comics".equals(nativeContentStub2.getSectionId())) {
                    nativeContentStub = nativeContentStub2;
                    break;
                }
            }
            // If no article has the section id comics, the menu highlight is left as it was.
            if (nativeContentStub != null) {
                this.this$0.leftMenu.setCurrentArticle(nativeContentStub.getContentUrl(), nativeContentStub.getSectionId());
                return;
            }
            return;
        }
        nativeContentStub = this.this$0.pagerAdapter.getArticleItem(this.this$0.pager.getCurrentItem());
        // A null stub for the current page leaves the highlight unchanged.
        if (nativeContentStub != null) {
            this.this$0.leftMenu.setCurrentArticle(nativeContentStub.getContentUrl(), nativeContentStub.getSectionId());
        }
    }
}
