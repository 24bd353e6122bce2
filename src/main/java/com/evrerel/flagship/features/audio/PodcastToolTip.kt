/*
 * Builds a popup tooltip for an anchor view: an arrow and a text view stacked vertically, plus an
 * overlay that dims the screen but leaves the anchor visible. The constructor copies the Builder's
 * settings, creates the PopupWindow, arrow and content layout, and picks the view group that will
 * host the overlay. PodcastToolTipShowRunnable2 uses calculatePosition and initOverlay once the
 * popup is on screen. onDismiss takes the overlay off again.
 */
package com.evrerel.flagship.features.audio

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

class PodcastToolTip(builder: Builder) : PopupWindow.OnDismissListener {
    internal val context: Context? = builder.context
    private val text: CharSequence? = builder.text
    internal val gravity: Int = builder.gravity
    private val textColor: Int = builder.textColor
    private val backgroundColor: Int = builder.backgroundColor
    private val margin: Int
    private val contentView: TextView? = builder.contentView

    val anchorView: View? = builder.anchorView
    private val highlightShape: Int = builder.highlightShape
    private var overlay: PodcastToolTipOverlay? = null
    private var rootView: ViewGroup? = null
    internal var popup: PopupWindow? = null
    internal var arrowDrawable: ImageView? = null
    var contentLayout: LinearLayout? = null
    /**
     * Set by the first onDismiss, so later dismiss callbacks leave the root view alone.
     */
    var dismissed: Boolean = false

    init {
        // Throws if the builder's context is null. The margin is the pixel gap between the anchor
        // and the tooltip body.
        margin = context!!.resources.getDimension(R.dimen.tooltip_margin_podcast).toInt()

        popup = PopupWindow(context, null, android.R.attr.popupWindowStyle)
        // With no anchor, or an anchor whose root is not a ViewGroup, rootView stays null and the
        // overlay is never attached.
        if (anchorView != null) {
            val decorView = anchorView.rootView
            rootView = if (decorView is ViewGroup) {
                // Host the overlay in the decor view's single FrameLayout child when there is one
                if (decorView.childCount == 1 && decorView.getChildAt(0) is FrameLayout) {
                    decorView.getChildAt(0) as ViewGroup
                } else {
                    decorView
                }
            } else {
                null
            }
        }

        arrowDrawable = ImageView(context)
        contentLayout = LinearLayout(context)

        // With a background drawable set and isOutsideTouchable on, a touch outside the popup
        // dismisses it, which leads to onDismiss.
        popup!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.transparent)))
        popup!!.setOnDismissListener(this)
        popup!!.isOutsideTouchable = true

        contentView?.text = text
        contentView?.background = ContextCompat.getDrawable(context, R.drawable.tooltip_background)

        arrowDrawable!!.setImageResource(R.drawable.tooltip_arrow)

        contentLayout!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // For TOP the arrow sits below the text and is turned to point down at the anchor.
        // Otherwise it sits above the text and points up.
        if (gravity == Gravity.TOP) {
            arrowDrawable!!.rotation = 180.0f
            contentLayout!!.orientation = LinearLayout.VERTICAL

            contentView?.let { contentLayout!!.addView(it) }
            contentLayout!!.addView(arrowDrawable)
        } else {
            contentLayout!!.orientation = LinearLayout.VERTICAL

            contentLayout!!.addView(arrowDrawable)
            contentView?.let { contentLayout!!.addView(it) }
        }
        popup!!.contentView = contentLayout
    }

    override fun onDismiss() {
        if (!dismissed) {
            dismissed = true
            // isShown is false if the overlay was never added or is hidden, and then nothing is
            // removed.
            if (overlay != null && overlay!!.isShown) {
                rootView?.removeView(overlay)
            }
        }
    }

    /**
     * Calculate the position of the tooltip
     */
    internal fun calculatePosition(): PointF {
        val ret = PointF()

        val anchorCoords = IntArray(2)
        // Uses measured sizes, so an anchor that has not been measured gives a rectangle collapsed
        // to its top-left corner.
        anchorView!!.getLocationOnScreen(anchorCoords)

        val anchorRect = RectF(anchorCoords[0].toFloat(), anchorCoords[1].toFloat(),
                (anchorCoords[0] + anchorView.measuredWidth).toFloat(), (anchorCoords[1] + anchorView.measuredHeight).toFloat())
        val centerPoint = PointF(anchorRect.centerX(), anchorRect.centerY())

        val layout = contentLayout
        if (layout != null) {
            // Returns (0, 0) when contentLayout is null. Example: an anchor at (100, 200)
            // measuring 80×40, a 120×60 layout and a margin of 8 give centre (140, 220) and x =
            // 140 − 60 = 80. y is 200 − 60 − 8 = 132 for TOP, or 240 + 8 = 248 otherwise.
            if (gravity == Gravity.TOP) {
                ret.x = centerPoint.x - layout.width / 2f
                ret.y = anchorRect.top - layout.height - margin.toFloat()
            } else {
                ret.x = centerPoint.x - layout.width / 2f
                ret.y = anchorRect.bottom + margin.toFloat()
            }
        }

        return ret
    }


    internal fun initOverlay() {
        // A new overlay is built on each call and added to rootView at the end. If rootView is
        // null it is never shown.
        overlay = PodcastToolTipOverlay(context)
        val anchorCoords = IntArray(2)
        anchorView!!.getLocationOnScreen(anchorCoords)
        val anchorRect = RectF(anchorCoords[0].toFloat(), anchorCoords[1].toFloat(),
                (anchorCoords[0] + anchorView.measuredWidth).toFloat(), (anchorCoords[1] + anchorView.measuredHeight).toFloat())

        if (highlightShape == Builder.Companion.HIGHLIGHT_SHAPE_CIRCLE) {
            val radius = anchorView.measuredWidth.toFloat()
            overlay!!.circleRect.set(anchorRect)
            overlay!!.radius = radius
            overlay!!.postInvalidate()
        } else if (highlightShape == Builder.Companion.HIGHLIGHT_SHAPE_RECTANGLE) {
            overlay!!.setRectangle(anchorRect)
        }

        rootView?.addView(overlay)
    }

    /**
     * Plain settings holder that the PodcastToolTip constructor reads once. Changes made
     * afterwards do not reach an existing tooltip.
     */
    class Builder(val context: Context?) {
        var text: CharSequence = ""
        var textColor: Int = 0
        var contentView: TextView? = null
        var backgroundColor: Int = 0
        var gravity: Int = Gravity.BOTTOM

        var anchorView: View? = null

        var highlightShape = HIGHLIGHT_SHAPE_CIRCLE

        companion object {
            val HIGHLIGHT_SHAPE_CIRCLE = 1
            val HIGHLIGHT_SHAPE_RECTANGLE = 2
        }
    }

    companion object {
        internal val TAG = PodcastToolTip::class.java!!.getSimpleName()
    }
}
