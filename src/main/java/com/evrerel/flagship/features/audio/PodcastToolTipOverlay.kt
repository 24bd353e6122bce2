/*
 * A full-size mask view: it paints the tooltip overlay colour over everything beneath it, then
 * clears a rounded rectangle given by circleRect and radius so the highlighted view shows through.
 */
package com.evrerel.flagship.features.audio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

@SuppressLint("ViewConstructor")
class PodcastToolTipOverlay(context: Context?) : ImageView(context) {

    var circleRect = RectF()
    var radius = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Drawing in a software layer means the CLEAR pass in onDraw erases this view's own
        // pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * A zero radius gives a sharp-cornered cut-out. postInvalidate allows this call from off the
     * UI thread.
     */
    fun setRectangle(rectF: RectF) {
        circleRect.set(rectF)
        radius = 0f
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Fill the view with the overlay colour to mask other views
        paint.color = ContextCompat.getColor(context, R.color.tooltip_overlay)
        paint.style = Paint.Style.FILL
        paint.xfermode = null
        canvas?.drawPaint(paint)

        // Clear the highlighted area so the target view shows through
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas?.drawRoundRect(circleRect, radius, radius, paint)
    }

}
