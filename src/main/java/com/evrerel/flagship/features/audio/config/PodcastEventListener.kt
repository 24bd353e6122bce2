package com.evrerel.flagship.features.audio.config

interface PodcastEventListener {
    /**
     * For ON_PERCENTAGE_PLAYED, data is the percent as a Byte; ON_PLAY_STARTED sends null.
     */
    fun onPodcastEvent(eventType: EventType, data: Any?)
    enum class EventType {
        ON_PLAY_STARTED, // Triggered when audio play started
        ON_PERCENTAGE_PLAYED, // Triggered at every 25 percentage of audio played.
        ON_SUBSCRIBE, // Triggered when user subscribes to audio.
        ON_ERROR          // Triggered on Error
    }
}
