/*
 * Runnable that the section click handler posts to close the no-section popup after its delay; it
 * keeps the popup instance it was created for.
 */
package com.lorvalor.rainbow.activities;

final class MainActivity$4$1 implements Runnable {
    final MainActivity$4 this$1;
    final NoSectionPopupWindow val$thisPopup;

    MainActivity$4$1(MainActivity$4 sectionClickListener, NoSectionPopupWindow noSectionPopupWindow) {
        this.this$1 = sectionClickListener;
        this.val$thisPopup = noSectionPopupWindow;
    }

    public final void run() {
        // Only dismiss if the popup has not been replaced in the meantime
        if (this.this$1.this$0.popupWindow == this.val$thisPopup) {
            this.this$1.this$0.popupWindow._window.dismiss();
            // Clearing the field tells the next section click that no popup is showing.
            this.this$1.this$0.popupWindow = null;
        }
    }
}
