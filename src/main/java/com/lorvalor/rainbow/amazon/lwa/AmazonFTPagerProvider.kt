/*
 * Contract for a pager host: advance, defer, sign in, optional event listener.
 */
package com.lorvalor.rainbow.amazon.lwa

interface AmazonFTPagerProvider {
    fun nextItem()
    fun mayBeLater()
    fun signInClick()
    val eventsCallback: OnBoardingEventsListener?
}
