/*
 * Holds the drawable, string and layout resource ids for one screen; shouldShowArrow defaults to
 * false.
 */
package com.lorvalor.rainbow.amazon.lwa.config

import java.io.Serializable

data class AmazonFTScreenConfig (
    @JvmField val drawableId: Int,
    @JvmField val stringId: Int,
    @JvmField val layoutId: Int,
    private val shouldShowArrow: Boolean = false
): Serializable
