/*
 * Hides the cross-platform access message in either the tablet-style menu or the phone menu, after
 * recording through PaywallUIHelper that the user has learned about cross-platform access. Each
 * constructor sets one target and leaves the other null.
 */
package com.lorvalor.rainbow.views;

import android.view.View;

import com.lorvalor.rainbow.util.PaywallUIHelper;

/**
 * Close/Hide the Cross Platform Message of the tablet menu or of the phone menu, and record that
 * the user has seen it.
 */
public final class CrossPlatformMessageCloseListener implements View.OnClickListener {

    /**
     * Set only by the first constructor; onClick tests it to choose which menu to update.
     */
    final LeftMenuNewGen menu;
    final LeftMenuNewGenPhone owner;

    public CrossPlatformMessageCloseListener(LeftMenuNewGen menu) {
        this.menu = menu;
        this.owner = null;
    }

    public CrossPlatformMessageCloseListener(LeftMenuNewGenPhone owner) {
        this.menu = null;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        PaywallUIHelper helper = new PaywallUIHelper(v.getContext());
        helper.setUserLearnedCrossPlatformAccess(true);

        // The tablet branch also clears the menu's message flag, which can show the covers strip
        // again; the phone branch only hides the view and notifies the listener.
        if (menu != null) {
            if (menu.crossplatformMessage != null) {
                menu.crossplatformMessage.setVisibility(View.GONE);
            }
            menu.setMessageShowing(false);
            if (menu.getCrossPlatformAccessClickListener() != null) {
                menu.getCrossPlatformAccessClickListener().onMessageClosed();
            }
        } else {
            if (null != owner.crossplatformMessage) {
                owner.crossplatformMessage.setVisibility(View.GONE);
            }
            if (null != owner.crossPlatformAccessClickListener) {
                owner.crossPlatformAccessClickListener.onMessageClosed();
            }
        }
    }
}
