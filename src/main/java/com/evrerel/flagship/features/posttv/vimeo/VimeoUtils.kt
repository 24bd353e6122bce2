package com.evrerel.flagship.features.posttv.vimeo

object VimeoUtils {
    /** True for a non-empty string of ASCII digits. */
    @JvmStatic
    fun isDigitsOnly(text: String): Boolean = text.isNotEmpty() && text.all { it in '0'..'9' }
}
