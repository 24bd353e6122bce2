/*
 * Maps each service to the display name used as the prefix of subscription-link entries.
 */
package com.evrerel.flagship.features.audio.service.library

enum class PodcastLinkType(val linkName: String) {
    ALEXA("Alexa"),
    APPLE_PODCASTS("Apple Podcasts"),
    GOOGLE_PLAY("Google Podcasts"),
    I_HEART_RADIO("iHeartRadio"),
    RADIO_PUBLIC("RadioPublic"),
    RSS("RSS"),
    SPOTIFY("Spotify"),
    STITCHER("Stitcher"),
    TUNE_IN("TuneIn")
}
