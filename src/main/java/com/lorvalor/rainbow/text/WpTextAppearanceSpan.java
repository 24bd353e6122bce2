package com.lorvalor.rainbow.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.TextAppearanceSpan;

import java.util.HashMap;
import java.util.Map;

/** TextAppearanceSpan that keeps its text size for subclasses and loads asset fonts once. */
public class WpTextAppearanceSpan extends TextAppearanceSpan {

    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    protected float textSize;

    public WpTextAppearanceSpan(Context context, int appearance) {
        super(context, appearance);
        textSize = getTextSize();
    }

    /** The typeface of the font file in the assets, or the default one when the file is missing. */
    public static Typeface getTypeface(String assetName, Context context) {
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(assetName);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetName);
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT;
                }
                TYPEFACES.put(assetName, typeface);
            }
            return typeface;
        }
    }
}
