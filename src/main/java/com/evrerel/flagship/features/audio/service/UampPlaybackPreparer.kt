/*
 * Fills the ExoPlayer with a playlist built from the music source's catalogue, then seeks to the
 * requested item. Preparation waits on the source's whenReady, so a request made while the
 * catalogue is still loading runs once it finishes.
 */
package com.evrerel.flagship.features.audio.service

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import com.evrerel.flagship.features.audio.service.extensions.toMediaSource
import com.evrerel.flagship.features.audio.service.library.MusicSource
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DataSource

/** Prepares the player with the source's catalogue, starting at the requested episode. */
class UampPlaybackPreparer(
    private val musicSource: MusicSource,
    private val exoPlayer: ExoPlayer,
    private val dataSourceFactory: DataSource.Factory
) : MediaSessionConnector.PlaybackPreparer {

    override fun onPrepare() {
        // With an empty catalogue, nothing is prepared.
        musicSource.catalog.firstOrNull()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            ?.let { onPrepareFromMediaId(it, null) }
    }

    override fun onPrepareFromMediaId(mediaId: String, extras: Bundle?) {
        musicSource.whenReady {
            // The playlist leaves out entries with a null or blank URI, and entries whose URI
            // equals the literal marker value.
            val playlist = musicSource.catalog.filter {
                val uri = it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                !uri.isNullOrBlank() && uri != "wash-post-android-error-999"
            }
            // This is an index into the filtered playlist, not the catalogue. It is -1 when the id
            // is absent or its entry was filtered out.
            val index = playlist.indexOfFirst { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId }
            // A missing id only logs, and the playlist still plays from its first item.
            if (index < 0) Log.w(TAG, "Content not found: MediaID=$mediaId")
            exoPlayer.prepare(playlist.toMediaSource(dataSourceFactory))
            // If the match is at index 3, playback starts at window 3, position 0. Index 0 needs
            // no seek.
            if (index > 0) exoPlayer.seekTo(index, 0)
        }
    }

    companion object {
        private const val TAG = "UampPlaybackPreparer"
    }
}
