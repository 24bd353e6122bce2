/*
 * Holds one image URL, used as album art and display icon.
 */
package com.evrerel.flagship.features.audio.service.library

class JsonMusicSeriesImage {
    internal var url: String? = null
}
