/*
 * Wraps the cover image whose URL becomes the album-art and icon URI.
 */
package com.evrerel.flagship.features.audio.service.library

class JsonMusicSeriesImages {
    internal var coverImage: JsonMusicSeriesImage? = null
}
