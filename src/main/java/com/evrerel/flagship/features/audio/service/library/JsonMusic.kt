/*
 * Nullable episode fields; Builder.from(JsonMusic) requires id, title, duration, audio URL, slug,
 * series name and series slug.
 */
package com.evrerel.flagship.features.audio.service.library

class JsonMusic {
    internal var id: String? = null
    internal var slug: String? = null
    internal var title: String? = null
    internal var duration: Long? = null
    internal var publicationDate: Long? = null
    internal var seriesMeta: JsonMusicSeriesMeta? = null
    internal var audio: JsonMusicAudio? = null
}
