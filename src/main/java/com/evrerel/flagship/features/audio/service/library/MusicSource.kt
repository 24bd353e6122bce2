package com.evrerel.flagship.features.audio.service.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

/**
 * Interface for looking up [MediaMetadataCompat] objects.
 *
 */
interface MusicSource : Iterable<MediaMetadataCompat> {

    /**
     * Registers [listener], which receives whether the source is ready for use.
     */
    fun whenReady(listener: (Boolean) -> Unit): Boolean

    /**
     * @return All available podcast episodes.
     */
    val catalog: List<MediaMetadataCompat>

    /**
     * Returns the catalog entries matching query; extras holds any further search parameters.
     */
    fun search(query: String, extras: Bundle): List<MediaMetadataCompat>
}
