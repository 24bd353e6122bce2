/*
 * Opens the paywall login screen when login is chosen in the left menu. It uses a plain
 * startActivity, so no result comes back to the activity.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;

import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$20 implements LeftMenuNewGen.OnLoginClickListener {
    final MainActivity this$0;

    MainActivity$20(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onLoginClicked() {
        this.this$0.startActivity(new Intent(this.this$0, PaywallLoginActivity.class));
    }
}
