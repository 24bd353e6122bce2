/*
 * The host returns a loaded bitmap to the card that asked for it through this callback.
 */
package com.lorvalor.android.recirculation.carousel

import android.graphics.Bitmap

interface OnCarouselImageLoadedListener {
    fun onBitmapLoaded(bitmap: Bitmap)
}
