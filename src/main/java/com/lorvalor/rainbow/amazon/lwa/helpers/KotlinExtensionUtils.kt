/*
 * Turns chosen substrings of a TextView's current text into clickable links, each tap forwarding
 * to the listener paired with that substring.
 */
package com.lorvalor.rainbow.amazon.lwa.helpers

import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
    val spannableString = SpannableString(this.text)
    for (link in links) {
        // A pair whose text does not appear is skipped without error, so the listener for that
        // pair is never attached.
        if (this.text.toString().contains(link.first)) {
            val clickableSpan =
                object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // Moves the selection to the start of the text so the tapped link does not
                        // stay highlighted once the listener runs.
                        Selection.setSelection((view as TextView).text as Spannable, 0)
                        view.invalidate()
                        link.second.onClick(view)
                    }
                }
            // Only the first match is linked: in "Terms and Terms", linking "Terms" spans indices
            // 0 to 5 only.
            val startIndexOfLink = this.text.toString().indexOf(link.first)
            spannableString.setSpan(
                clickableSpan,
                startIndexOfLink,
                startIndexOfLink + link.first.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    // Without LinkMovementMethod, touches are not routed to the ClickableSpans and taps do
    // nothing.
    this.movementMethod = LinkMovementMethod.getInstance()
    this.setText(spannableString, TextView.BufferType.SPANNABLE)
}
