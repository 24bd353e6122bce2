package com.lorvalor.rainbow.views;

import android.view.View;

import com.lorvalor.rainbow.util.PaywallUIHelper;

/**
 * Close/Hide the Cross Platform Message Listener
 */

public final class CrossPlatformMessageCloseListener implements View.OnClickListener {

    final LeftMenuNewGen menu;

    public CrossPlatformMessageCloseListener(LeftMenuNewGen menu){this.menu = menu;}

    @Override
    public void onClick(View v) {

        // Records that the user has seen the cross-platform access message.
        PaywallUIHelper helper = new PaywallUIHelper(v.getContext());
        helper.setUserLearnedCrossPlatformAccess(true);

        if (menu.crossplatformMessage != null) {
            menu.crossplatformMessage.setVisibility(View.GONE);
        }

        // Lets the covers strip reappear on phones in landscape.
        menu.setMessageShowing(false);

        if (menu.getCrossPlatformAccessClickListener() != null) {
            menu.getCrossPlatformAccessClickListener().onMessageClosed();
        }
    }
}
