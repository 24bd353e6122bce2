package com.evrerel.flagship.features.audio.service.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

/**
 * Base of the music sources: state 1 created, 2 initializing, 3 initialized, 4 error. Listeners that
 * ask before the source is ready are run once it reaches 3 or 4.
 */
abstract class AbstractMusicSource : MusicSource {
    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    var state: Int = 1
        set(value) {
            synchronized(onReadyListeners) {
                field = value
                if (value == 3 || value == 4) {
                    val listeners = onReadyListeners.toList()
                    onReadyListeners.clear()
                    listeners.forEach { it(value == 3) }
                }
            }
        }

    /** Runs the listener now and returns true when ready; otherwise queues it and returns false. */
    override fun whenReady(listener: (Boolean) -> Unit): Boolean = synchronized(onReadyListeners) {
        when (state) {
            1, 2 -> {
                onReadyListeners += listener
                false
            }
            else -> {
                listener(state != 4)
                true
            }
        }
    }

    /** Episodes whose title, subtitle or media id contain the query, ignoring case. */
    override fun search(query: String, extras: Bundle): List<MediaMetadataCompat> = catalog.filter { item ->
        listOf(MediaMetadataCompat.METADATA_KEY_TITLE, MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID).any { key -> item.getString(key)?.contains(query, true) == true }
    }
}
