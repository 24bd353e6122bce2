/*
 * Opens SettingsActivity from the left menu's settings entry. It starts it for a result with
 * request code 100, so the activity's onActivityResult can recognise the reply.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;

import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$15 implements LeftMenuNewGen.OnSettingsClickListener {
    final MainActivity this$0;

    MainActivity$15(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onSettingsClicked() {
        this.this$0.startActivityForResult(new Intent(this.this$0, SettingsActivity.class), 100);
    }
}
