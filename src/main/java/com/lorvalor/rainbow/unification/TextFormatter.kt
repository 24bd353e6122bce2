/*
 * Parses an HTML string and shows it in a TextView with a single text appearance style over the
 * whole result. Null or empty input clears the view and returns early.
 */
package com.lorvalor.rainbow.unification

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.core.text.HtmlCompat
import com.lorvalor.rainbow.text.WpTextAppearanceSpan

fun TextView.setTextWithStyle(text: String?, @StyleRes style: Int) {
    val spannableStringBuilder = SpannableStringBuilder()
    if (text.isNullOrEmpty()) {
        setText("")
        return
    }
    val startIndex = 0
    val formattedHtml: Spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
    spannableStringBuilder.append(formattedHtml)
    // The span ends at the parsed text's length, not the raw HTML length, because tags are
    // removed. For example, "<b>Hi</b>" is nine characters but produces a span from 0 to 2.
    spannableStringBuilder.setSpan(WpTextAppearanceSpan(context, style), startIndex, formattedHtml.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    setText(spannableStringBuilder)
}
