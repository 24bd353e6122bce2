package com.lorvalor.rainbow.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * A paragraph that knows the text-to-speech utterances it holds (keys "position||begin||end") and
 * highlights the one being spoken.
 */
public class TextToSpeechTextView extends AppCompatTextView {
    private String[] utterances;
    private BackgroundColorSpan highlight;

    public TextToSpeechTextView(Context context) {
        super(context);
    }

    public TextToSpeechTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String[] getUtterances() {
        return utterances;
    }

    public void setUtterances(String[] utterances) {
        this.utterances = utterances;
    }

    public boolean hasUtterance(String utteranceId) {
        if (utteranceId == null || utterances == null) {
            return false;
        }
        for (String utterance : utterances) {
            if (utteranceId.equals(utterance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the completed utterance the background colour again and highlights the next one; ids this
     * view does not hold are ignored. Both colours are resource ids.
     */
    public void setHighlightSpan(String completedId, String nextId, int backgroundColorRes, int highlightColorRes) {
        CharSequence text = getText();
        if (text == null || text.length() == 0) {
            return;
        }
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        int[] completed = hasUtterance(completedId) ? range(completedId, text.length()) : null;
        if (completed != null) {
            if (highlight != null) {
                spannable.removeSpan(highlight);
                highlight = null;
            }
            spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getContext(), backgroundColorRes)),
                    completed[0], completed[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int[] next = hasUtterance(nextId) ? range(nextId, text.length()) : null;
        if (next != null) {
            if (highlight != null) {
                spannable.removeSpan(highlight);
            }
            highlight = new BackgroundColorSpan(ContextCompat.getColor(getContext(), highlightColorRes));
            spannable.setSpan(highlight, next[0], next[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (spannable != text) {
            setText(spannable, BufferType.SPANNABLE);
        }
    }

    /** The begin and end of an utterance key, clamped to the text; null when the key is malformed. */
    private static int[] range(String key, int length) {
        String[] parts = key.split("\\|\\|");
        if (parts.length < 3) {
            return null;
        }
        try {
            int begin = Math.max(0, Math.min(Integer.parseInt(parts[1]), length));
            int end = Math.max(begin, Math.min(Integer.parseInt(parts[2]), length));
            return new int[]{begin, end};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
