/*
 * On the first touch, switches a text view's movement method to LinkMovementNoSelection and
 * replays the same event, so that tap still reaches the links. Later touches return false and
 * leave handling to the view.
 */
package com.lorvalor.rainbow.adapters

import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.lorvalor.rainbow.views.selection.LinkMovementNoSelection

class LinkMovementTouchListener(private val adapter: ArticleContentAdapter) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val textView = v as TextView

        // Installs the link movement method on first touch and replays the event
        if (textView!!.movementMethod !is LinkMovementNoSelection) {
            textView!!.movementMethod = LinkMovementNoSelection.getInstance()
            return v.onTouchEvent(event)
        } else {
            return false
        }
    }
}
