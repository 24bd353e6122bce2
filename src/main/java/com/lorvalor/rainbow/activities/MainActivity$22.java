/*
 * When the cross-platform access message in the left menu is closed, refreshes the badge on the
 * activity through updateBlueBadge.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$22 implements LeftMenuNewGen.CrossPlatformAccessClickListener {
    final MainActivity this$0;

    MainActivity$22(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onMessageClosed() {
        this.this$0.updateBlueBadge();
    }
}
