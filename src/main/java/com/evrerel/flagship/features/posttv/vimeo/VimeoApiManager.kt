package com.evrerel.flagship.features.posttv.vimeo

import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Requests Vimeo player configs from [baseUrl] (the app config's vimeoBaseURL). */
class VimeoApiManager {
    companion object {
        private val client by lazy { OkHttpClient() }

        /** Set by the video module from the hosting application before a request. */
        @JvmStatic
        var baseUrl: String? = null

        /** The call for base + id + "/config", with the unlisted-video hash as "h" when given. */
        @JvmStatic
        @Throws(IOException::class)
        fun extractWithIdentifier(videoId: String, hash: String?): Call {
            val base = baseUrl ?: throw IOException("No Vimeo base URL is configured")
            val url = base.trimEnd('/') + "/" + videoId + "/config" + (if (hash.isNullOrEmpty()) "" else "?h=$hash")
            val request = try {
                Request.Builder().url(url).build()
            } catch (e: IllegalArgumentException) {
                throw IOException("Invalid Vimeo URL $url", e)
            }
            return client.newCall(request)
        }

        @JvmStatic
        fun getError(response: Response): Throwable = IOException("Vimeo request failed: ${response.code()} ${response.message()}")
    }
}
