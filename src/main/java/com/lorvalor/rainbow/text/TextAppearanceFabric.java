/*
 * Hands out shared text-appearance spans from one LRU cache used by both factory methods. Each
 * span is built once per appearance id and span class, and later calls with the same pair return
 * that instance.
 */
package com.lorvalor.rainbow.text;

import android.content.Context;
import android.util.LruCache;
import android.util.Pair;

import java.lang.reflect.Type;

public final class TextAppearanceFabric {

    /**
     * Holds at most 30 spans, evicting the least recently used. Keys pair the appearance with the
     * span class, so both span kinds can be cached for the same appearance without one replacing
     * the other.
     */
    private static final LruCache<Pair<Integer, Type>, WpTextAppearanceSpan>
        WP_AP_LRU_CACHE = new LruCache<>(30);

    public static GlobalFontAdjustmentSpan initGlobalFontAdjustmentSpan(Context context, int appearance) {
        Pair<Integer, Type> key = new Pair<>(appearance, GlobalFontAdjustmentSpan.class);
        GlobalFontAdjustmentSpan span = (GlobalFontAdjustmentSpan) WP_AP_LRU_CACHE.get(key);
        if (span == null) {
            span = new GlobalFontAdjustmentSpan(context, appearance);
            WP_AP_LRU_CACHE.put(key, span);
        }
        return span;
    }

    public static WpTextAppearanceSpan initWpTextAppearanceSpan(Context context, int appearance) {
        Pair<Integer, Type> key = new Pair<>(appearance, WpTextAppearanceSpan.class);
        WpTextAppearanceSpan span = WP_AP_LRU_CACHE.get(key);
        if (span == null) {
            span = new WpTextAppearanceSpan(context, appearance);
            WP_AP_LRU_CACHE.put(key, span);
        }
        return span;
    }
}
