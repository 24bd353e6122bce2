/*
 * Receives a tapped carousel card's URL and its adapter position.
 */
package com.lorvalor.android.recirculation.carousel

interface OnCarouseClickedListener {
    fun onCardClicked(url: String?, articleNo: Int)
}
