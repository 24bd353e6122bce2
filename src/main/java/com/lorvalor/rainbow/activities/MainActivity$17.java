/*
 * When saved articles are deleted from the left menu, asks the activity to refresh its data by
 * calling notifyDataChange with true.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$17 implements LeftMenuNewGen.OnDeleteSavedClickListener {
    final MainActivity this$0;

    MainActivity$17(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onDeleteSavedClicked() {
        this.this$0.notifyDataChange(true);
    }
}
