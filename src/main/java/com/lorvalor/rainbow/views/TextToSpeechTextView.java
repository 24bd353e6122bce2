/*
 * Keeps the utterance keys supplied for one paragraph and highlights the one being spoken through
 * TextToSpeechHighlight. If the view's text is already Spannable, it is edited in place, and the
 * previous span is passed along so it gets removed. The text is only replaced when a spannable
 * copy had to be made.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;

import com.lorvalor.rainbow.views.selection.SelectableTextView;

/** A paragraph that knows the utterance keys of its sentences and highlights the one being spoken. */
public class TextToSpeechTextView extends SelectableTextView {

    private String[] utterances = new String[0];
    private Object highlightSpan;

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
        // Null becomes an empty array, and any other array is kept as given rather than copied.
        this.utterances = utterances == null ? new String[0] : utterances;
    }

    public boolean hasUtterance(String key) {
        return TextToSpeechHighlight.contains(utterances, key);
    }

    /** Highlights the sentence of nextKey with the colour highlightColorRes; completedKey loses its highlight. */
    public void setHighlightSpan(String completedKey, String nextKey, int backgroundColorRes, int highlightColorRes) {
        CharSequence text = getText();
        // Wrapping plain text in a SpannableString lets a span be set even when the view holds a
        // plain String.
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        highlightSpan = TextToSpeechHighlight.apply(spannable, highlightSpan, utterances, nextKey,
                getResources().getColor(highlightColorRes));
        // A new copy has to be set back into the view, while an edit of the view's own Spannable
        // only needs a redraw.
        if (spannable != text) {
            setText(spannable, BufferType.SPANNABLE);
        } else {
            invalidate();
        }
    }
}
