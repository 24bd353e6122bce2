/*
 * Declares a carousel touch-consumption rule bound to the article adapter.
 */
package com.lorvalor.rainbow.adapters

import com.lorvalor.android.recirculation.carousel.CarouselView

class CarouselTouchRule(private val adapter: ArticleContentAdapter) : CarouselView.CarouselConsumeTouchEventRule
