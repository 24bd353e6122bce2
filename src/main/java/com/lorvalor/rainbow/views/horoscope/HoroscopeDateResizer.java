/*
 * Finds the largest whole text size at which the longest date string of all signs fits a given
 * width, so every date label can share one size. The longest string is chosen by measuring each
 * date at size 20 with a copy of the view's paint. The size then grows one unit at a time until
 * that string no longer fits, and the method returns one less. The result is cached for the last
 * width, so holders sharing one instance compute it once per width.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.text.TextPaint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public final class HoroscopeDateResizer implements HoroscopeDateTextView.TextResizable {

    private int currentWidth = -10;
    private int currentTextSize = -1;

    private final ArrayList<SignModel> signList;

    public HoroscopeDateResizer(final ArrayList<SignModel> signList) {
        this.signList = signList;
    }

    @Override
    public int getSize(final int width, final TextView textView) {
        // Only a positive cached size is reused. A width of 0 or less skips the loop and returns
        // 0, which is then recomputed on every call.
        if (width == currentWidth) {
            if (currentTextSize > 0) {
                return currentTextSize;
            }
        }
        final TextPaint paint;
        if (textView.getPaint() == null) {
            paint = new TextPaint();
        } else {
            paint = new TextPaint(textView.getPaint());
        }
        final ArrayList<Float> w = new ArrayList<>(signList.size());
        for (SignModel model : signList) {
            String s = model.datesStr;
            paint.setTextSize(20);
            w.add(paint.measureText(s));
        }
        int currentSize = 1;

        // grow the text size until the longest date string no longer fits
        final int idx = w.indexOf(Collections.max(w));
        String longest = signList.get(idx).datesStr;
        float textWidth = 0f;

        // E.g. for width 100, if the string measures 95px at size 19 and 101px at 20, the loop
        // stops at 20 and 19 is returned.
        while (textWidth < width) {
            currentSize++;
            paint.setTextSize(currentSize);
            textWidth = paint.measureText(longest);
        }

        currentTextSize = currentSize - 1;
        currentWidth = width;
        return currentTextSize;
    }
}
