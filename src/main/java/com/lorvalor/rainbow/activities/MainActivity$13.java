/*
 * Click handler for the menu button. It calls setSlidingMenu on the activity, then records a
 * menu-left tracking action that carries the content stub of the current pager page.
 */
package com.lorvalor.rainbow.activities;

import android.view.View;

import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;

final class MainActivity$13 implements View.OnClickListener {
    final MainActivity this$0;

    MainActivity$13(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public final void onClick(View view) {
        this.this$0.setSlidingMenu();
        Measurement.trackAction(this.this$0.getApplicationContext(), Events.EVENT_MENU, "menu-left", "menu-left", "n/a", "", "", "menu-main", this.this$0.getContentStub(this.this$0.pager.getCurrentItem()));
    }
}
