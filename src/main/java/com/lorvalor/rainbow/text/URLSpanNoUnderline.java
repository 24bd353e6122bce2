/*
 * Link span that keeps URLSpan's link styling and click handling but draws its text without an
 * underline.
 */
package com.lorvalor.rainbow.text;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Implementation of <code>URLSpan</code> but with underlining turned off.
 */
public final class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Must follow the super call, which turns underlining on, so that this setting wins.
        ds.setUnderlineText(false);
    }
}
