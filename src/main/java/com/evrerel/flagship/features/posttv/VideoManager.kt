/*
 * Owns one reusable inline player frame and its loading spinner for the whole application.
 * initMedia releases any earlier player first. It then picks a Vimeo or plain player by the
 * video's category, stacks the player view and spinner in the frame, and starts playback. As the
 * player's VideoListener, the manager shows or hides the spinner and forwards errors to the
 * video's EventListener. release stops the player, clears the state and detaches the frame from
 * whatever row holds it.
 */
package com.evrerel.flagship.features.posttv

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.evrerel.flagship.features.posttv.listeners.EventListener
import com.evrerel.flagship.features.posttv.listeners.PostTvApplication
import com.evrerel.flagship.features.posttv.listeners.VideoListener
import com.evrerel.flagship.features.posttv.model.TrackingType
import com.evrerel.flagship.features.posttv.model.Video
import com.evrerel.flagship.features.posttv.players.PostTvPlayerImpl
import com.evrerel.flagship.features.posttv.players.VimeoPlayerImpl
import com.evrerel.flagship.features.posttv.views.VideoFrameLayout
import com.evrerel.flagship.features.posttv.vimeo.VimeoApiManager

/**
 * The application's single inline video player: one [playerFrame] that the article rows attach for
 * the content it is playing ([contentUrl]). Vimeo videos go through [VimeoPlayerImpl], others play
 * their stream directly.
 */
class VideoManager(context: Context) : VideoListener {
    private val appContext = context.applicationContext
    private var player: PostTvPlayerImpl? = null
    private var video: Video? = null
    private var eventListener: EventListener? = null
    /**
     * The spinner is hidden until a player reports that it is loading.
     */
    private val progress = ProgressBar(appContext).apply {
        isIndeterminate = true
        visibility = View.GONE
    }

    val playerFrame: FrameLayout = VideoFrameLayout(appContext)

    var contentUrl: String? = null
        private set

    fun initMedia(video: Video, eventListener: EventListener?) {
        // Releasing first stops any earlier player and removes its views before the new ones are
        // added.
        release()
        this.video = video
        this.eventListener = eventListener
        contentUrl = video.contentUrl
        (appContext as? PostTvApplication)?.vimeoBaseUrl?.let { VimeoApiManager.baseUrl = it }
        // The category is compared ignoring case, so "Vimeo" also matches. A null category selects
        // the plain player.
        val player = if ("vimeo".equals(video.videoCategory, true)) VimeoPlayerImpl(appContext, this)
                     else PostTvPlayerImpl(appContext, this)
        player.eventListener = eventListener
        this.player = player
        // The player view goes in first, so the spinner added next is drawn above it, centred.
        playerFrame.addView(player.playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        playerFrame.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        player.playVideo(video)
    }

    /**
     * Detaches the frame from its current parent, if it has one, so it can be attached to another
     * row.
     */
    fun removePlayerFrame() {
        (playerFrame.parent as? ViewGroup)?.removeView(playerFrame)
    }

    /** Stops the player and detaches the frame; the manager then holds no content. */
    fun release() {
        player?.stop()
        player = null
        video = null
        contentUrl = null
        // Removing all views drops both the player view and the spinner, and initMedia adds both
        // again.
        playerFrame.removeAllViews()
        removePlayerFrame()
    }

    override fun setIsLoading(isLoading: Boolean) {
        // The change is posted to the spinner's UI-thread queue instead of being applied directly.
        progress.post { progress.visibility = if (isLoading) View.VISIBLE else View.GONE }
    }

    override fun onError(message: String) {
        // An error is dropped when there is no current video or no listener.
        val video = video ?: return
        val listener = eventListener ?: return
        playerFrame.post { listener.onVideoEvent(video, TrackingType.ON_ERROR_OCCURRED, message) }
    }
}
