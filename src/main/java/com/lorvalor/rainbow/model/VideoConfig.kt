/*
 * Holds video autoplay and ad flags, both off by default.
 */
package com.lorvalor.rainbow.model

data class VideoConfig(val isAutoPlay: Boolean = false, val isPlayAd: Boolean = false)
