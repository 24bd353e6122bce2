/*
 * Serves one list as both catalog and iterator; reading either before mCatalog is set throws
 * UninitializedPropertyAccessException.
 */
package com.evrerel.flagship.features.audio.service.library

import android.support.v4.media.MediaMetadataCompat

/**
 * Source of [MediaMetadataCompat] objects.
 */
class JsonSource : AbstractMusicSource() {

    private lateinit var mCatalog: List<MediaMetadataCompat>
    override fun iterator() = mCatalog.iterator()
    override val catalog: List<MediaMetadataCompat>
        get() = mCatalog

}
