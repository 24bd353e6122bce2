/*
 * Handles taps on the section list. Unless the paywall intercepts, it remembers the previously
 * active section and tries goToSection. When that fails while the device is connected or
 * connecting, it shows a no-section popup below the tapped view and schedules its dismissal after
 * 3000 ms. Tapping Top Stories also triggers a backend health check.
 */
package com.lorvalor.rainbow.activities;

import android.view.View;

import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.adapters.SectionsListAdapter;

final class MainActivity$4 implements SectionsListAdapter.OnSectionClickListener {
    final MainActivity this$0;

    MainActivity$4(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onSectionClicked(int i, View view) {
        RainbowApplication.getInstance();
        if (!RainbowApplication.getInstance().getPaywallConnector().showPaywall(this.this$0)) {
            this.this$0.checkBack = 2;
            // The active index is saved before goToSection gets a chance to change it.
            this.this$0.previousSectionPosition = this.this$0.sectionsListAdapter.activeSection;
            if (!this.this$0.goToSection(i) && ReachabilityUtil.isConnectedOrConnecting(this.this$0)) {
                // Any popup still showing is dismissed first, so only one exists at a time.
                if (this.this$0.popupWindow != null) {
                    this.this$0.popupWindow._window.dismiss();
                    this.this$0.popupWindow = null;
                }
                MainActivity mainActivity = this.this$0;
                mainActivity.popupWindow = new NoSectionPopupWindow(this.this$0, RainbowApplication.getFriendlySectionName(this.this$0.sectionsListAdapter.getItem(i).getName()));
                NoSectionPopupWindow noSectionPopupWindow = this.this$0.popupWindow;
                // With accessibility text, the view's content description is replaced and event
                // type 8 (TYPE_VIEW_FOCUSED) is sent so screen readers announce it.
                if (noSectionPopupWindow._accessibilityText != null) {
                    view.setContentDescription(noSectionPopupWindow._accessibilityText);
                    view.sendAccessibilityEvent(8);
                }
                view.getLocationOnScreen(noSectionPopupWindow._tempLocation);
                // The popup records the horizontal screen centre of the tapped view: a left edge
                // of 100 and a width of 60 give 130.
                noSectionPopupWindow._viewCenterX = noSectionPopupWindow._tempLocation[0] + (view.getWidth() / 2);
                noSectionPopupWindow._window.showAsDropDown(view);
                noSectionPopupWindow = this.this$0.popupWindow;
                view.postDelayed(new MainActivity$4$1(this, noSectionPopupWindow), 3000);
            }
            // The name check ignores case and runs whether or not goToSection succeeded.
            if ("Top Stories".equalsIgnoreCase(this.this$0.sectionsListAdapter.getItem(i).getName())) {
                this.this$0.checkBackendHealth();
            }
        }
    }
}
