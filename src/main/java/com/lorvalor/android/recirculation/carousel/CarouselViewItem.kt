package com.lorvalor.android.recirculation.carousel

/** One card of the recirculation carousel. */
class CarouselViewItem(
    val type: Int,
    val url: String?,
    val headline: String?,
    val byline: String?,
    val imageUrl: String?,
    val section: String?,
    val autoBlur: Boolean
)
