package com.evrerel.flagship.features.posttv.listeners

import com.evrerel.flagship.features.posttv.model.TrackingType
import com.evrerel.flagship.features.posttv.model.Video

/** Hears the inline player's playback events; [value] is the watched percentage (Int) or an error message. */
fun interface EventListener {
    fun onVideoEvent(video: Video, type: TrackingType, value: Any?)
}
