/*
 * Resolves a Vimeo video id into a VimeoVideo through an asynchronous VimeoApiManager request and
 * reports the result to an OnVimeoExtractionListener. Because the call is queued with OkHttp,
 * onSuccess and onFailure arrive on OkHttp's background thread, so callers that touch the UI must
 * switch threads.
 */
package com.evrerel.flagship.features.posttv.vimeo

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Extract streaming url from Vimeo video id.
 */
class VimeoExtractor internal constructor() {

  companion object {
    /**
     * Instance.
     */
    @JvmField
    var instance: VimeoExtractor? = null

    /**
     * Fetch video with identifier.
     *
     * @param videoId          the video id
     * @param hash             the hash
     * @param listener         the listener
     */
    @JvmStatic
    fun fetchVideoWithIdentifier(videoId: String, hash: String?, listener: OnVimeoExtractionListener) {
      // An empty id fails at once, on the caller's thread, before any request is built.
      if(videoId.isEmpty()) {
        listener.onFailure(IllegalArgumentException("Video identifier cannot be empty"))
        return
      }

      val vimeoApiManager = VimeoApiManager()
      try {
        VimeoApiManager.extractWithIdentifier(videoId, hash)
            .enqueue(object: Callback {
              override fun onFailure(call: Call, e: IOException) {
                listener.onFailure(e)
              }

              override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                  // The whole body is read as a string; a null body gives VimeoVideo(null).
                  val vimeoVideo = VimeoVideo(response.body()?.string())
                  listener.onSuccess(vimeoVideo)
                } else {
                  // A non-2xx status becomes a throwable through getError.
                  listener.onFailure(VimeoApiManager.getError(response))
                }
              }
            })
      } catch (e: IOException) {
        // An IOException thrown while building the call is reported synchronously on the caller's
        // thread.
        listener.onFailure(e)
        e.printStackTrace()
      }
    }
  }
}
