/*
 * Forwards the left menu's subscribe action to the application's paywall connector, passing the
 * application context rather than the activity.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$19 implements LeftMenuNewGen.OnSubscribeClickListener {
    final MainActivity this$0;

    MainActivity$19(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onSubscribeClicked() {
        RainbowApplication.getInstance().getPaywallConnector().subscribe(this.this$0.getApplicationContext());
    }
}
