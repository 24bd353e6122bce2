/*
 * Routes the left menu's search entry to the activity's onSearchRequested, the standard Android
 * hook for starting a search.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.rainbow.views.LeftMenuNewGen;

final class MainActivity$21 implements LeftMenuNewGen.OnSearchClickListener {
    final MainActivity this$0;

    MainActivity$21(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onSearchClicked() {
        this.this$0.onSearchRequested();
    }
}
