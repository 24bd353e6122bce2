package com.evrerel.flagship.features.audio

import android.app.Activity
import com.evrerel.flagship.features.audio.config.PodcastEventListener

/** What the podcast player needs from the Application that hosts it. */
interface PodcastApplication {
    val currentActivity: Activity?
    val podcastEventListener: PodcastEventListener
    val audioApiBaseUrl: String

    /** The URL to load a thumbnail of the given image from, or null. */
    fun getThumbnailImageRequestURL(imageUrl: String?): String?

    fun openSubscriptionLink(link: String)
}
