package com.lorvalor.android.recirculation.carousel

/** Host that loads the carousel's images. */
interface CarouselRequestListener {
    fun makeImageRequest(url: String, listener: OnCarouselImageLoadedListener)
}
