/*
 * Holds the utterance keys for one paragraph of a flowing layout, built from the paragraph's
 * sentences and its position. It uses TextToSpeechHighlight to test keys and to mark the sentence
 * being spoken with a background-colour span. The highlight goes onto a copy of the current text,
 * which then replaces the view's text.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.lorvalor.flowout.FlowableTextView;
import com.lorvalor.rainbow.model.TextToSpeechUtterance;
import com.lorvalor.rainbow.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** A flowing paragraph that knows the utterance keys of its sentences and highlights the one being spoken. */
public class TextToSpeechFlowableTextView extends FlowableTextView {

    /**
     * Starts empty, so hasUtterance returns false until addUtterances runs.
     */
    private String[] utterances = new String[0];
    private Object highlightSpan;

    public TextToSpeechFlowableTextView(Context context, Class<? extends TextView> textViewClass) {
        super(context, textViewClass);
    }

    /** Keys each sentence of the paragraph at the position by its range, as the speech list does. */
    public void addUtterances(int position, SpannableString text) {
        List<String> keys = new ArrayList<>();
        String plain = text.toString();
        for (String sentence : Utils.getSentences(text)) {
            // Each sentence is found by its first occurrence in the paragraph, so a repeated
            // sentence gets the earlier range again. Empty sentences, and ones not found verbatim,
            // get no key.
            int begin = plain.indexOf(sentence);
            if (begin != -1 && sentence.length() > 0) {
                keys.add(TextToSpeechUtterance.createSpanKey(position, begin, begin + sentence.length()));
            }
        }
        utterances = keys.toArray(new String[0]);
    }

    public boolean hasUtterance(String key) {
        return TextToSpeechHighlight.contains(utterances, key);
    }

    public void setHighlightSpan(String completedKey, String nextKey, int backgroundColorRes, int highlightColorRes) {
        SpannableStringBuilder text = new SpannableStringBuilder(getText());
        if (highlightSpan != null) {
            // The copy carries the old span over, so it is removed here, which is why apply is
            // passed null as the old span.
            text.removeSpan(highlightSpan);
        }
        // If nextKey is not one of this paragraph's keys, the text is left with no highlight and
        // highlightSpan becomes null.
        highlightSpan = TextToSpeechHighlight.apply(text, null, utterances, nextKey, getResources().getColor(highlightColorRes));
        setText(text);
    }
}
