/*
 * Shows the tip's popup in the anchor's window, offset by the anchor's width and height, or logs
 * an error if the anchor is not visible.
 */
package com.evrerel.flagship.features.audio

import android.util.Log
import android.view.Gravity

internal class PodcastToolTipShowRunnable1(private val tip: PodcastToolTip) : Runnable {

    override fun run() {
        val anchorView = tip.anchorView!!

        if (anchorView.isShown) {
            tip.popup?.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorView.width, anchorView.height)
        } else {
            Log.e(PodcastToolTip.TAG, "Tooltip cannot be shown, root view is invalid or has been closed.")
        }
    }

}
