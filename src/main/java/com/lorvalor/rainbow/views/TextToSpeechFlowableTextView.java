package com.lorvalor.rainbow.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorvalor.flowout.FlowableTextView;
import com.lorvalor.rainbow.model.TextToSpeechUtterance;
import com.lorvalor.rainbow.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A flowing paragraph that knows its text-to-speech utterances (one per sentence, keyed
 * "position||begin||end" as the adapter keys them) and highlights the one being spoken.
 */
public class TextToSpeechFlowableTextView extends FlowableTextView {
    private final List<String> utterances = new ArrayList<>();
    private BackgroundColorSpan highlight;

    public TextToSpeechFlowableTextView(Context context, Class<? extends TextView> textViewClass) {
        super(context, textViewClass);
    }

    /** Keys each sentence of the paragraph at the given adapter position. */
    public void addUtterances(int position, Spannable text) {
        utterances.clear();
        String plain = text.toString();
        for (String sentence : Utils.getSentences(text)) {
            int begin = plain.indexOf(sentence);
            if (begin != -1 && sentence.length() > 0) {
                utterances.add(TextToSpeechUtterance.createSpanKey(position, begin, begin + sentence.length()));
            }
        }
    }

    public boolean hasUtterance(String utteranceId) {
        return utteranceId != null && utterances.contains(utteranceId);
    }

    /**
     * Gives the completed utterance the background colour again and highlights the next one; ids this
     * view does not hold are ignored. Both colours are resource ids.
     */
    public void setHighlightSpan(String completedId, String nextId, int backgroundColorRes, int highlightColorRes) {
        CharSequence text = getText();
        if (text.length() == 0 || !(hasUtterance(completedId) || hasUtterance(nextId))) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        if (highlight != null) {
            spannable.removeSpan(highlight);
            highlight = null;
        }
        int[] completed = hasUtterance(completedId) ? range(completedId, text.length()) : null;
        if (completed != null) {
            spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getContext(), backgroundColorRes)),
                    completed[0], completed[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int[] next = hasUtterance(nextId) ? range(nextId, text.length()) : null;
        if (next != null) {
            highlight = new BackgroundColorSpan(ContextCompat.getColor(getContext(), highlightColorRes));
            spannable.setSpan(highlight, next[0], next[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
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
