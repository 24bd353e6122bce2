/*
 * Supplies the session queue's item descriptions by reading each timeline window's tag. It assumes
 * every tag is a MediaDescriptionCompat.
 */
package com.evrerel.flagship.features.audio.service

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

/** Describes each queue item by the description stored as its media source's tag. */
class UampQueueNavigator(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {
    /**
     * One Window is reused across calls instead of allocating one per item.
     */
    private val window = Timeline.Window()

    /**
     * Passing true asks getWindow to fill in the tag. A tag of another type makes the cast throw.
     */
    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat =
        player.currentTimeline.getWindow(windowIndex, window, true).tag as MediaDescriptionCompat
}
