package com.evrerel.flagship.features.posttv.vimeo

import org.json.JSONObject

/**
 * A Vimeo player config (`{"request":{"files":{"progressive":[{"quality","url"}]}}}`):
 * its progressive streams by quality ("1080p", "720p", ...). Unreadable JSON gives no streams.
 */
class VimeoVideo(json: String?) {
    var streams: Map<String, String>? = null
        private set

    init {
        try {
            val root = JSONObject(json ?: "")
            val progressive = root.getJSONObject("request").getJSONObject("files").getJSONArray("progressive")
            streams = (0 until progressive.length()).map { progressive.getJSONObject(it) }
                .filter { it.has("quality") && it.has("url") }
                .associate { it.getString("quality") to it.getString("url") }
        } catch (e: Exception) {
            streams = null
        }
    }
}
