/*
 * Downloads and parses each given URI as JSON on a background thread, loads its cover image
 * through Picasso and turns each result into MediaMetadataCompat with album art. The finished list
 * goes to the listener on the main thread. Errors are logged and sent to the podcast event
 * listener rather than thrown, so the caller only sees a shorter or empty list.
 */
package com.evrerel.flagship.features.audio.service.library

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.evrerel.flagship.features.audio.PodcastApplication
import com.evrerel.flagship.features.audio.PodcastManager
import com.evrerel.flagship.features.audio.R
import com.evrerel.flagship.features.audio.config.PodcastEventListener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.URL

internal class UpdateSingleCatalogTask(
    private val contextRef: WeakReference<Context>,
    private val picaso: Picasso,
    private val listener: (list: List<MediaMetadataCompat>) -> Unit
) :
    AsyncTask<Uri, Void, List<MediaMetadataCompat>>() {

    override fun onPostExecute(mediaItems: List<MediaMetadataCompat>) {
        super.onPostExecute(mediaItems)
        listener(mediaItems)
    }

    override fun doInBackground(vararg uris: Uri): List<MediaMetadataCompat> {
        val gson = Gson()
        val metadataList = mutableListOf<MediaMetadataCompat>()
        try {
            for (catalogUri in uris) {
                val url = URL(catalogUri.toString())
                // use closes the reader even when parsing throws.
                val music: JsonMusic = BufferedReader(InputStreamReader(url.openStream())).use { reader ->
                    gson.fromJson(reader, JsonMusic::class.java)
                }
                val coverArtUrl = music.seriesMeta?.images?.coverImage?.url

                // If the weak reference has been cleared, no resized thumbnail URL is built and
                // the raw cover URL is loaded.
                val audioApp = contextRef.get() as? PodcastApplication
                val coverArtThumbnailResized = audioApp?.getThumbnailImageRequestURL(coverArtUrl)
                val bitmapUrl = coverArtThumbnailResized ?: coverArtUrl

                // A blocking Picasso load, valid only because doInBackground runs off the main
                // thread.
                val bitmap = picaso.load(bitmapUrl)
                    .placeholder(R.drawable.wp_placeholder_small)
                    .get()

                val builder = MediaMetadataCompat.Builder().from(music)
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                metadataList.add(builder.build())
            }
        } catch (e: Exception) {
            Log.d(TAG, "JSON parsing error", e)
            PodcastManager.getInstance().podcastConfig?.eventListener?.onPodcastEvent(
                PodcastEventListener.EventType.ON_ERROR,
                e
            )
        }
        return metadataList
    }
}
