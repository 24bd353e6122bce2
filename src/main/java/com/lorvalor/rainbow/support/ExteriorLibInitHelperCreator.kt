/*
 * Returns a new PlaystoreExteriorLibInitHelper on each call, without caching it.
 */
package com.lorvalor.rainbow.support

object ExteriorLibInitHelperCreator {
    fun getAppFlavourHelper(): PlaystoreExteriorLibInitHelper {
        return PlaystoreExteriorLibInitHelper()
    }
}
