/*
 * Adapts the module's Video into the media player's video model and plays it in an inflated
 * WapoVideoView. It also acts as that view's listener. Loading ends, shown through the
 * VideoListener, on the first ad start, content start, player error or missing network. Errors and
 * a missing network are reported with the same generic string. Playback events are passed on to
 * eventListener, tagged with the video from the last playVideo call.
 */
package com.evrerel.flagship.features.posttv.players

import android.content.Context
import android.net.ConnectivityManager
import android.view.LayoutInflater
import com.evrerel.flagship.features.posttv.R
import com.evrerel.flagship.features.posttv.listeners.EventListener
import com.evrerel.flagship.features.posttv.listeners.VideoListener
import com.evrerel.flagship.features.posttv.model.TrackingType
import com.evrerel.flagship.features.posttv.model.Video
import com.evrerel.mediaplayer.model.Video as PlayerVideo
import com.evrerel.mediaplayer.views.WapoVideoView

/**
 * Plays a video's stream ([Video.id]) in the media player's [WapoVideoView], with its captions and
 * ad tag, and reports loading and errors to the [VideoListener] and playback to [eventListener].
 */
open class PostTvPlayerImpl(private val context: Context, private val listener: VideoListener) : WapoVideoView.WapoPlayerListener {
    /**
     * playVideo sets this, and report reads it.
     */
    @JvmField
    var mVideo: Video? = null

    @JvmField
    var eventListener: EventListener? = null

    /**
     * The view is inflated on first use and gets this object as its listener only once.
     */
    val playerView: WapoVideoView by lazy {
        (LayoutInflater.from(context).inflate(R.layout.inline_video_player, null) as WapoVideoView).also { it.setWapoPlayerListener(this) }
    }

    open fun playVideo(video: Video) {
        mVideo = video
        // id is the last argument, and is also the fourth when contentId is null.
        val playerVideo = PlayerVideo.Builder(video.headline, null, null, video.contentId ?: video.id, video.shareUrl, video.id)
            .apply {
                articleUrl = video.contentUrl
                closedCaptionUrl = video.subtitleUrl
            }.build()
        val adTagUrl = video.adTagUrl
        playerView.setAdTagUrl(adTagUrl)
        // A null or empty ad tag turns ads off, whatever the config says.
        playerView.setPlayAd(!adTagUrl.isNullOrEmpty() && playerView.videoViewConfig.showAds)
        playerView.setShowShareButton(!video.shareUrl.isNullOrEmpty())
        playerView.setCurrentVideo(playerVideo, null)
        // The spinner stays on until a start, error or network callback turns it off.
        listener.setIsLoading(true)
        playerView.playVideo(0L)
    }

    open fun stop() {
        playerView.stop()
    }

    /**
     * Events arriving before any playVideo call are dropped, and so are events with no
     * eventListener.
     */
    private fun report(type: TrackingType, value: Any? = null) {
        val video = mVideo ?: return
        eventListener?.onVideoEvent(video, type, value)
    }

    override fun playerErrorOccurred() {
        listener.setIsLoading(false)
        listener.onError(context.getString(R.string.unknown_error))
    }

    /**
     * An ad start also ends loading, because the ad plays before the content.
     */
    override fun adPlayStarted() {
        listener.setIsLoading(false)
        report(TrackingType.AD_PLAY_STARTED)
    }

    override fun adPlayCompleted() = report(TrackingType.AD_PLAY_COMPLETED)

    override fun videoPlayStarted() {
        listener.setIsLoading(false)
        report(TrackingType.ON_PLAY_STARTED)
    }

    /**
     * The hasEndscreenItems flag is not used.
     */
    override fun videoPlayCompleted(hasEndscreenItems: Boolean) = report(TrackingType.ON_PLAY_COMPLETED)

    /**
     * The value is truncated toward zero, so 42.9 is reported as 42.
     */
    override fun videoPercentageWatched(percentageWatched: Float) = report(TrackingType.VIDEO_PERCENTAGE_WATCHED, percentageWatched.toInt())

    override fun onShareButtonClicked() = report(TrackingType.ON_SHARE)

    /**
     * The rotate, play-pause and picture-in-picture callbacks do nothing.
     */
    override fun onRotateButtonClicked() {
    }

    override fun onPlayPauseCalled(isPlaying: Boolean) {
    }

    override fun onPIPButtonClicked() {
    }

    @Suppress("DEPRECATION")
    override fun hasNetwork(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /**
     * Handled the same way as a player error.
     */
    override fun onNetworkUnavailable() {
        listener.setIsLoading(false)
        listener.onError(context.getString(R.string.unknown_error))
    }
}
