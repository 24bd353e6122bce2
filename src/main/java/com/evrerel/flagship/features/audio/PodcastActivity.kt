package com.evrerel.flagship.features.audio

/** An activity that shows the persistent podcast player. */
interface PodcastActivity {
    fun onAudioStarted()

    fun removePersistentPlayerFragment()
}
