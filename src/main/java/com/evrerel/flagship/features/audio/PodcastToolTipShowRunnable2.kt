/*
 * Finishes showing a tooltip once its content layout is on screen. It sets the arrow's margin,
 * moves the popup to the point from calculatePosition, adds the highlight overlay, and schedules
 * an automatic dismissal.
 */
package com.evrerel.flagship.features.audio

import android.os.Handler
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver

internal class PodcastToolTipShowRunnable2(private val tip: PodcastToolTip) : Runnable {

    override fun run() {
        val contentLayout = tip.contentLayout

        if (contentLayout != null && contentLayout.isShown) {
            // The cast throws unless the arrow's layout params support margins. The margin goes on
            // the arrow's side facing the text: top for TOP, where the arrow is below the text.
            val arrowLayoutParams = tip.arrowDrawable!!.getLayoutParams() as ViewGroup.MarginLayoutParams
            if (tip.gravity == Gravity.TOP) {
                arrowLayoutParams.setMargins(0, tip.context!!.resources.getDimension(R.dimen.tooltip_arrow_margin).toInt(), 0, 0)
            } else {
                arrowLayoutParams.setMargins(0, 0, 0, tip.context!!.resources.getDimension(R.dimen.tooltip_arrow_margin).toInt())
            }

            var pt = tip.calculatePosition()

            var popup = tip.popup
            if (popup != null) {
                popup.isClippingEnabled = true
                popup.update(pt.x.toInt(), pt.y.toInt(), popup.width, popup.height)
            }

            // Reposition once the layout has been measured
            if (popup?.width == 0 || popup?.height == 0) {
                tip.contentLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val pt = tip.calculatePosition()
                        val popup = tip.popup
                        popup?.update(pt.x.toInt(), pt.y.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                        if (tip.contentLayout?.width != 0) {
                            tip.contentLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
            }

            tip.initOverlay()

            // After ten seconds the popup is dismissed if it is still showing, which runs
            // onDismiss and removes the overlay.
            Handler().postDelayed({
                val popup = tip.popup
                if (popup != null && popup.isShowing) {
                    tip.popup?.dismiss()
                }
            }, 10000)
        }
    }
}
