/*
 * Shared helpers for the text-to-speech views: a membership test for utterance keys that tolerates
 * null, and a routine that swaps the highlight span onto the sentence range a key encodes.
 */
package com.lorvalor.rainbow.views;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

/** Utterance keys ("position||start||end") and the highlight of the sentence they name. */
final class TextToSpeechHighlight {

    private TextToSpeechHighlight() {
    }

    static boolean contains(String[] utterances, String key) {
        if (key == null || utterances == null) {
            return false;
        }
        // A linear scan using equals, in which null entries in the array never match.
        for (String utterance : utterances) {
            if (key.equals(utterance)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the old highlight and marks the range of key when it is one of the utterances. */
    static Object apply(Spannable text, Object oldSpan, String[] utterances, String key, int color) {
        if (oldSpan != null) {
            text.removeSpan(oldSpan);
        }
        // Membership is checked before parsing, so only a key listed in utterances can place a
        // span.
        if (!contains(utterances, key)) {
            return null;
        }
        // For example, "3||12||40" splits into 3, 12 and 40, and the span then covers characters
        // 12 to 39.
        String[] parts = key.split("[|][|]");
        if (parts.length < 3) {
            return null;
        }
        try {
            int start = Math.max(0, Integer.parseInt(parts[1]));
            // Both bounds are clamped to the text. A range that is empty, or lies entirely past
            // the end, yields no span.
            int end = Math.min(text.length(), Integer.parseInt(parts[2]));
            if (start >= end) {
                return null;
            }
            Object span = new BackgroundColorSpan(color);
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        } catch (NumberFormatException e) {
            // Non-numeric offsets give no highlight, and any old span has already been removed
            // above.
            return null;
        }
    }
}
