package com.lorvalor.rainbow.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvalor.android.paywall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of all the font size settings for the app. The current font size multiplier is
 * read from the default shared preferences and kept for the lifetime of the process.
 */
public final class FontSizeManager {

    public List<FontSize> fontSizes = new ArrayList<>();

    /**
     * Static, so every instance shares it. 0 means not loaded yet. After the first load the cached
     * value is returned, even if the preference changes later.
     */
    public static float currentFontSizeMultiplier;
    public SharedPreferences sharedPreferences;

    public FontSizeManager(Context context) {
        // Five choices from 0.75 to 1.33. The default multiplier 1.0 is at index 2.
        fontSizes.add(new FontSize(0.75f, context.getString(R.string.font_size_multiplier_1)));
        fontSizes.add(new FontSize(0.83f, context.getString(R.string.font_size_multiplier_2)));
        fontSizes.add(new FontSize(1.0f, context.getString(R.string.font_size_multiplier_3)));
        fontSizes.add(new FontSize(1.16f, context.getString(R.string.font_size_multiplier_4)));
        fontSizes.add(new FontSize(1.33f, context.getString(R.string.font_size_multiplier_5)));
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Loads the shared multiplier now, so spans read a cached value.
        getCurrentFontSizeMultiplier();
    }

    public final float getCurrentFontSizeMultiplier() {
        if (currentFontSizeMultiplier == 0) {
            currentFontSizeMultiplier = sharedPreferences.getFloat(
                "pref_current_font_size_multiplier", 1);
        }
        return currentFontSizeMultiplier;
    }

    /**
     * POJO for encapsulating font sizes
     */
    public static final class FontSize {
        public String fontSizeTitle;
        public float fontSizeMultiplier;

        public FontSize(float fontSizeMultiplier, String title) {
            this.fontSizeMultiplier = fontSizeMultiplier;
            this.fontSizeTitle = title;
        }
    }
}
