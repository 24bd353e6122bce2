/*
 * Scales the text size that the parent appearance span sets on a paint by the app-wide font size
 * multiplier, so text measured with this span follows the user's chosen size.
 */
package com.lorvalor.rainbow.text;

import android.content.Context;
import android.text.TextPaint;

import com.lorvalor.rainbow.RainbowApplication;

/**
 * Implementation of {@code WpTextAppearanceSpan} that adjusts the font size using
 * {@code FontSizeManager.getCurrentFontSizeMultiplier()}.
 *
 */

public class GlobalFontAdjustmentSpan extends WpTextAppearanceSpan {

    public GlobalFontAdjustmentSpan(Context context, int appearance) {
        super(context, appearance);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        super.updateMeasureState(textPaint);
        // A size of zero or less is left as the parent set it. Otherwise, for example, a size of
        // 20 with a multiplier of 1.16 becomes 23.2.
        if (textSize > 0) {
            textPaint.setTextSize(textSize
                * RainbowApplication.getInstance().getFontSizeManager()
                .getCurrentFontSizeMultiplier());
        }
    }
}
