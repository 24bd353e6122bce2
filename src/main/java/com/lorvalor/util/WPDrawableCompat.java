/*
 * Returns a drawable's dirty bounds on API 21 and later, where getDirtyBounds exists, and its
 * plain bounds on older releases.
 */
package com.lorvalor.util;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class WPDrawableCompat {

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean IS_LOLLIPOP_OR_GREATER = Build.VERSION.SDK_INT >= 21;

    @TargetApi(21)
    public static Rect getDirtyBounds(Drawable drawable) {
        if (IS_LOLLIPOP_OR_GREATER) {
            return drawable.getDirtyBounds();
        }
        return drawable.getBounds();
    }
    
}
