/*
 * Builds the media catalog for a single media id by fetching its JSON in the background, falling
 * back to one item built from the id when the fetch fails or returns nothing. The constructor
 * starts the fetch, then the task's listener or onError fills mCatalog and sets state to 3.
 * iterator and catalog both expose that same list.
 */
package com.evrerel.flagship.features.audio.service.library

import android.content.Context
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import com.squareup.picasso.Picasso
import com.evrerel.flagship.features.audio.PodcastApplication
import java.lang.ref.WeakReference

internal val TAG = SingleJsonSource::class.java.simpleName

class SingleJsonSource(
    private val context: Context,
    private val mediaId: String,
) : AbstractMusicSource() {
    /**
     * Filled once, either with the fetched items or with the single fallback item.
     */
    private val mCatalog = mutableListOf<MediaMetadataCompat>()

    init {
        // initializing
        state = 2
        if (context is PodcastApplication) {
            val uri = Uri.parse(context.audioApiBaseUrl + "audio/" + mediaId)
            val ref = WeakReference<Context>(context)
            val picasso = Picasso.get()
            val listener: (List<MediaMetadataCompat>) -> Unit = { mediaMetadataCompats ->
                if (mediaMetadataCompats.isEmpty()) {
                    // An empty result is how the task signals failure, since it swallows its own
                    // exceptions.
                    onError()
                } else {
                    mCatalog.addAll(mediaMetadataCompats)
                    // initialized
                    state = 3
                }
            }
            // The listener runs later on the main thread, so mCatalog stays empty and state stays
            // 2 until then.
            UpdateSingleCatalogTask(ref, picasso, listener).execute(uri)
        } else {
            Log.d(TAG, "Context is not audio application")
            onError()
        }
    }

    /**
     * Leaves the catalog non-empty so playback still has an entry for mediaId.
     */
    private fun onError() {
        mCatalog.add(
            MediaMetadataCompat.Builder().from(mediaId).build()
        )
        // initialized
        state = 3
    }

    override fun iterator(): Iterator<MediaMetadataCompat> {
        return mCatalog.iterator()
    }

    override val catalog: List<MediaMetadataCompat>
        get() = mCatalog
}
