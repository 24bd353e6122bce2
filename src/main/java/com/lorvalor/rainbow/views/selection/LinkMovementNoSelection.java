package com.lorvalor.rainbow.views.selection;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * A link movement method that does not allow arbitrary selection of text.
 */
public final class LinkMovementNoSelection extends LinkMovementMethod {

    private static LinkMovementNoSelection sInstance;

    @Override
    public final boolean canSelectArbitrarily() {
        // Returning false keeps links clickable while blocking free text selection.
        return false;
    }

    /**
     * Creates one shared instance on the first call. The null check is not synchronized.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementNoSelection();
        }
        return sInstance;
    }

}
