/*
 * Plays a Vimeo video by first turning the URL held in the video's id into a stream URL, then
 * passing a rebuilt copy of the video to the base player. playVideo checks the URL, parses a
 * numeric identifier and asks VimeoExtractor to fetch stream data. The anonymous listener picks a
 * stream and, on the current activity's UI thread, rebuilds the Video and calls the base
 * playVideo. Invalid-input, network and missing-stream cases all end in the same onFailure, which
 * logs, reports a generic error and clears the loading state.
 */
package com.evrerel.flagship.features.posttv.players

import android.content.Context
import android.util.Log

import com.evrerel.flagship.features.posttv.R
import com.evrerel.flagship.features.posttv.listeners.PostTvApplication
import com.evrerel.flagship.features.posttv.listeners.VideoListener
import com.evrerel.flagship.features.posttv.model.Video
import com.evrerel.flagship.features.posttv.vimeo.OnVimeoExtractionListener
import com.evrerel.flagship.features.posttv.vimeo.VimeoExtractor
import com.evrerel.flagship.features.posttv.vimeo.VimeoParser
import com.evrerel.flagship.features.posttv.vimeo.VimeoUtils
import com.evrerel.flagship.features.posttv.vimeo.VimeoVideo

/**
 * Vimeo player implementation that resolves a stream URL for the video id before playing it.
 */
class VimeoPlayerImpl constructor(private val context: Context, private val listener: VideoListener) : PostTvPlayerImpl(context, listener) {

  companion object {
    private val TAG = VimeoPlayerImpl::class.java.simpleName
  }

  override fun playVideo(video: Video) {
    mVideo = video
    // Loading is switched on before any asynchronous work; the success or failure path switches it
    // off again on the UI thread.
    listener.setIsLoading(true)

    if (VimeoExtractor.instance == null) {
      VimeoExtractor.instance = VimeoExtractor()
    }

    val listener1 = object: OnVimeoExtractionListener {
      override fun onSuccess(vimeoVideo: VimeoVideo?) {
        // Pick the highest available quality
        val default = vimeoVideo?.streams?.get("1080p")
            ?: vimeoVideo?.streams?.get("720p")
            ?: vimeoVideo?.streams?.get("480p")
            ?: vimeoVideo?.streams?.get("360p")
            ?: vimeoVideo?.streams?.get("270p")
        // Worked case: if the streams map holds only 720p and 360p, the 720p value is used; a null
        // video, a null map or none of the five keys leaves default null and goes to onFailure.
        if (default != null) {

          // The context must be a PostTvApplication, or this cast throws ClassCastException.
          val activity = (context as PostTvApplication).currentActivity
          if (activity != null && !activity.isFinishing) {
            // OkHttp delivers the result on a background thread, so the rebuild and playback are
            // moved onto the UI thread.
            activity.runOnUiThread {
              // Every field is copied from the request except the id, which is replaced by the
              // chosen stream value.
              val newVideo = Video.Builder()
                  .setId(default)
                  .setContentUrl(video.contentUrl)
                  .setShareUrl(video.shareUrl)
                  .setHeadline(video.headline)
                  .setDuration(video.duration)
                  .setIsLive(video.isLive)
                  .setPageName(video.pageName)
                  .setVideoName(video.videoName)
                  .setVideoSection(video.videoSection)
                  .setVideoSource(video.videoSource)
                  .setVideoCategory(video.videoCategory)
                  .setShouldPlayAds(video.shouldPlayAds)
                  .setContentId(video.contentId)
                  .setSubtitleUrl(video.subtitleUrl)
                  .setAdTagUrl(video.adTagUrl)
                  .setFallbackUrl(video.fallbackUrl)
                  .setSource(video.source)
                  .build()
              // Play video
              superPlayVideo(newVideo)
              listener.setIsLoading(false)
            }
          }
        } else {
          onFailure(IllegalStateException("Stream not found for ${video.id}"))
        }
      }

      override fun onFailure(e: Throwable) {
        Log.e(TAG, "An error occurred", e)
        listener.onError(context.getString(R.string.unknown_error))

        val activity = (context as PostTvApplication).currentActivity
        if (activity != null && !activity.isFinishing) {
          activity.runOnUiThread {
            listener.setIsLoading(false)
          }
        }
      }
    }

    // The id holds the Vimeo URL, not a bare number.
    val videoUrl = video.id
    if (videoUrl.isEmpty()) {
      listener1.onFailure(IllegalArgumentException("Video URL cannot be empty"))
      return
    }

    val vimeoParser = VimeoParser(videoUrl)
    val identifier: String = vimeoParser.extractedIdentifier

    when {
      identifier.isNotEmpty() && VimeoUtils.isDigitsOnly(identifier) -> {
        VimeoExtractor.fetchVideoWithIdentifier(vimeoParser.extractedIdentifier, null, listener1)
      }
      else -> {
        listener1.onFailure(IllegalArgumentException("Vimeo URL is not valid"))
      }
    }
  }

  /**
   * Lets the listener's UI-thread block reach the base class's playVideo instead of this override.
   */
  private fun superPlayVideo(video: Video) {
    super.playVideo(video)
  }
}
