/*
 * Loads each font from the app's assets at most once per name and keeps it in a process-wide map
 * for later calls.
 */
package com.evrerel.mediaplayer.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Caches typefaces loaded from the assets; a font missing from the assets gives the default one. */
public final class TypefaceUtil {
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private TypefaceUtil() {
    }

    /**
     * Synchronized because every caller shares the one HashMap.
     */
    public static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = CACHE.get(assetName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            } catch (RuntimeException e) {
                Logger.w("font %s is not available", assetName);
                typeface = Typeface.DEFAULT;
            }
            // The default face is cached too, so a missing asset is tried, and warned about, only
            // once per name.
            CACHE.put(assetName, typeface);
        }
        return typeface;
    }
}
