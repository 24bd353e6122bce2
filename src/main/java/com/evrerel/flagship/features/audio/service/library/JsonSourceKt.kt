/*
 * Converts episode data into MediaMetadataCompat builder entries. The JsonMusic overload copies
 * required fields with !!, rejects a blank playback URL, adds optional art, date and subscription
 * links, and returns the same builder for chaining. The String overload sets only a media id and a
 * fixed URI.
 */
package com.evrerel.flagship.features.audio.service.library

import android.support.v4.media.MediaMetadataCompat
import android.text.TextUtils

fun MediaMetadataCompat.Builder.from(jsonMusic: JsonMusic): MediaMetadataCompat.Builder {

    jsonMusic.apply {
        // Each !! throws NullPointerException on a null field, so a missing id, title or duration
        // aborts the whole conversion.
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id!!)
        putString(MediaMetadataCompat.METADATA_KEY_TITLE, title!!)
        putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration!!)
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audio!!.podTracUrl!!)
        // A whitespace-only URL such as "  " trims to empty and aborts the build with
        // IllegalStateException.
        if (TextUtils.isEmpty(audio!!.podTracUrl!!.trim()))
            throw IllegalStateException("PodTracUrl must not be null or blank")
        else putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audio!!.podTracUrl!!)
        // Any null link in the seriesMeta-to-url chain leaves this value null rather than
        // throwing.
        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, seriesMeta?.images?.coverImage?.url)
        putLong("com.evrerel.flagship.features.audio.service.METADATA_KEY_UAMP_FLAGS", 2)

        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title!!)
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, seriesMeta!!.seriesName!!)
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, seriesMeta?.images?.coverImage?.url)
        putString(MediaMetadataCompat.METADATA_KEY_DATE, publicationDate?.toString())
        putString("com.evrerel.flagship.features.audio.service.METADATA_KEY_SERIES_SLUG", seriesMeta!!.seriesSlug!!)
        putString("com.evrerel.flagship.features.audio.service.METADATA_KEY_PODCAST_SLUG", slug!!)
    }

    // Each entry is "<link name>@JSON@<url>"
    val subscriptionLinks =
            mutableListOf<String>().apply {
                // Fields are checked in fixed order, so entries appear Alexa, Google Podcasts,
                // iHeartRadio, RadioPublic, Spotify, Stitcher, TuneIn, skipping nulls.
                jsonMusic.seriesMeta?.subscriptionLinks?.apply {
                    alexa?.let { add("${PodcastLinkType.ALEXA.linkName}@JSON@${it}") }
                    googlePlay?.let { add("${PodcastLinkType.GOOGLE_PLAY.linkName}@JSON@${it}") }
                    iheartRadio?.let { add("${PodcastLinkType.I_HEART_RADIO.linkName}@JSON@${it}") }
                    radioPublic?.let { add("${PodcastLinkType.RADIO_PUBLIC.linkName}@JSON@${it}") }
                    spotify?.let { add("${PodcastLinkType.SPOTIFY.linkName}@JSON@${it}") }
                    stitcher?.let { add("${PodcastLinkType.STITCHER.linkName}@JSON@${it}") }
                    tuneIn?.let { add("${PodcastLinkType.TUNE_IN.linkName}@JSON@${it}") }
                }
            }

    // With Spotify "a" and TuneIn "b" set, the value is "Spotify@JSON@a@METADATA@TuneIn@JSON@b";
    // with no links, the key is not written.
    if (subscriptionLinks.isNotEmpty())
        putString(
                "com.evrerel.flagship.features.audio.service.METADATA_SUBSCRIPTION_LINKS",
                subscriptionLinks.joinToString(separator = "@METADATA@")
        )

    putLong(
            MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
            0L
    )


    // Returns the same builder, so callers can chain build().
    return this
}

/**
 * Builds a placeholder with only the given id and a fixed error string as media URI.
 */
fun MediaMetadataCompat.Builder.from(mediaId: String) =
        apply { putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId) }
                .apply {
                    putString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            "wash-post-android-error-999"
                    )
                }
