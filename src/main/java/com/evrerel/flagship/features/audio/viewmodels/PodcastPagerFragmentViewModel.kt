/*
 * Holds the media items of one browse node for a pager screen. On creation it subscribes to the
 * media session under mediaId. It then maps every child delivered to onChildrenLoaded into a
 * MediaItemData, publishes the list through mediaItems and unsubscribes when cleared. The list is
 * empty until the first load arrives.
 */
package com.evrerel.flagship.features.audio.viewmodels

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evrerel.flagship.features.audio.MediaItemData
import com.evrerel.flagship.features.audio.MediaSessionConnection

class PodcastPagerFragmentViewModel(
    private val mediaId: String,
    private val mediaSessionConnection: MediaSessionConnection
) :
    ViewModel() {
    private val _mediaItems = MutableLiveData<List<MediaItemData>>()

    @JvmField
    val mediaItems: LiveData<List<MediaItemData>> = _mediaItems

    /**
     * The same callback instance must be passed to both subscribe and unsubscribe so the
     * subscription can be removed.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            // postValue allows calls from any thread, and each load replaces the previous list.
            _mediaItems.postValue(children.map { child ->
                val description = child.description
                val extras = description.extras
                // mediaId!! throws if a child has none. toString on a null field gives the text
                // "null" rather than null. When extras exist but lack a duration, getLong returns
                // 0.
                MediaItemData(
                    child.mediaId!!,
                    description.mediaUri.toString(),
                    description.title.toString(),
                    description.subtitle.toString(),
                    description.iconUri.toString(),
                    extras?.getString(MediaMetadataCompat.METADATA_KEY_DATE),
                    extras?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                    extras?.getString("com.evrerel.flagship.features.audio.service.METADATA_KEY_SERIES_SLUG"),
                    extras?.getString("com.evrerel.flagship.features.audio.service.METADATA_KEY_PODCAST_SLUG"),
                    extras?.getStringArrayList("com.evrerel.flagship.features.audio.service.METADATA_SUBSCRIPTION_LINKS"),
                    description.iconBitmap,
                    0
                )
            })
        }
    }

    init {
        _mediaItems.postValue(emptyList())
        mediaSessionConnection.subscribe(mediaId, subscriptionCallback)
    }

    /**
     * Needed because the default factory can only call constructors that take no arguments.
     */
    class Factory(
        private val mediaId: String,
        private val mediaSessionConnection: MediaSessionConnection
    ) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>)
                : T = PodcastPagerFragmentViewModel(mediaId, mediaSessionConnection) as T
    }

    override fun onCleared() {
        super.onCleared()
        mediaSessionConnection.unsubscribe(mediaId, subscriptionCallback)
    }
}
