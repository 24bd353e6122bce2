/*
 * Callbacks for toggling control state and closing the view.
 */
package com.lorvalor.android.zendesk;

public interface JavascriptEventListener {
    void updateControls(boolean commandsEnabled);
    void close();
}
