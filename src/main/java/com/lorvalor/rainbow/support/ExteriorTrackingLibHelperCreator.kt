/*
 * Returns a new PlaystoreExteriorTrackingLibHelper on each call, without caching it.
 */
package com.lorvalor.rainbow.support

object ExteriorTrackingLibHelperCreator {
    fun getAppFlavourHelper(): PlaystoreExteriorTrackingLibHelper {
        return PlaystoreExteriorTrackingLibHelper()
    }
}
