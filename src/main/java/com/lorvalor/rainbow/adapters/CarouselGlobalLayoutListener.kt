/*
 * Hides and reshows the carousel once a global layout pass finishes, forcing it to lay out again,
 * then unregisters itself so this happens a single time.
 */
package com.lorvalor.rainbow.adapters

import android.view.View
import android.view.ViewTreeObserver

import com.lorvalor.android.recirculation.carousel.CarouselView

class CarouselGlobalLayoutListener(private val adapter: ArticleContentAdapter, private val carouselView: CarouselView) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        carouselView.visibility = View.GONE
        carouselView.visibility = View.VISIBLE
        carouselView.getViewTreeObserver().removeGlobalOnLayoutListener(this)
    }
}
