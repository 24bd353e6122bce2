package com.evrerel.flagship.features.audio.service.extensions

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.text.TextUtils
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Returns null when the media URI is missing, blank after trimming, or the placeholder marker, so
 * that entry is left out of playback.
 */
private fun MediaMetadataCompat.toMediaSource(dataSourceFactory: DataSource.Factory) =
        getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                ?.trim()
                ?.let { pathname ->
                    when {
                        TextUtils.isEmpty(pathname) -> null
                        // Entries built only from a media id carry this marker instead of a playable URI
                        getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI) ==
                                "wash-post-android-error-999" -> null
                        else -> ExtractorMediaSource.Factory(dataSourceFactory).let { f ->
                            f.setTag(description.apply { extras?.putAll(bundle) })
                                    .createMediaSource(Uri.parse(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)))
                        }
                    }
                }

/**
 * Entries that yield no source are skipped, so the result may hold fewer children than the list;
 * an empty list gives an empty concatenation.
 */
fun List<MediaMetadataCompat>.toMediaSource(dataSourceFactory: DataSource.Factory) =
        fold(ConcatenatingMediaSource()) { concatenatedMediaSource, metadata ->
            metadata.toMediaSource(dataSourceFactory)
                    ?.let(concatenatedMediaSource::addMediaSource)
            concatenatedMediaSource
        }

fun String?.getSubscriptionLinks() = this
        ?.takeIf(String::isNotBlank)
        ?.takeIf { it.contains("@METADATA@") }
        ?.split("@METADATA@")
