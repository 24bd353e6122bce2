package com.evrerel.flagship.features.posttv.model

/** Playback events the inline player reports to its EventListener. */
enum class TrackingType {
    ON_PLAY_STARTED,
    ON_PLAY_COMPLETED,
    AD_PLAY_STARTED,
    AD_PLAY_COMPLETED,
    VIDEO_PERCENTAGE_WATCHED,
    ON_ERROR_OCCURRED,
    ON_SHARE
}
