package com.evrerel.flagship.features.posttv.listeners

import android.app.Activity
import com.evrerel.flagship.features.posttv.VideoManager

/** What the video module needs from the Application that hosts it. */
interface PostTvApplication {
    val currentActivity: Activity?
    val videoManager: VideoManager

    /** Base of the Vimeo player-config URLs (the config's vimeoBaseURL): base + id + "/config". */
    val vimeoBaseUrl: String?
}
