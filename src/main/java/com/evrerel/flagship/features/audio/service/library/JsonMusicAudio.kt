/*
 * Holds the playback URL that Builder.from stores as METADATA_KEY_MEDIA_URI.
 */
package com.evrerel.flagship.features.audio.service.library

class JsonMusicAudio {
    internal var podTracUrl: String? = null
}
