/*
 * Connects one inline article video player to the adapter. Player callbacks for play, completion,
 * errors, progress, ads and buttons pause other inline videos, update the adapter's play state and
 * send video measurements. Quartile milestones are de-duplicated through eventsSent, which
 * videoPlayStarted clears so each playback reports them afresh. Autoplay items skip start,
 * completion and quartile tracking and use an animated-video call on start. The rotate and
 * picture-in-picture buttons share one launch path: stop the podcast player, copy stream, position
 * and caption state into an intent, pause inline content and start the full-screen activity.
 */
package com.lorvalor.rainbow.adapters

import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import com.evrerel.flagship.features.audio.PodcastActivity
import com.evrerel.flagship.features.audio.PodcastManager
import com.evrerel.mediaplayer.views.WapoVideoView
import com.evrerel.util.ReachabilityUtil
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.activities.BaseActivity
import com.lorvalor.rainbow.activities.NativeFullVideoActivity
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Events
import com.lorvalor.rainbow.util.tracking.Measurement

import java.util.HashSet

class VideoPlayerListener(private val adapter: ArticleContentAdapter, private val videoItem: VideoData?, private val wapoVideoView: WapoVideoView?, private val videoContentId: String?) : WapoVideoView.WapoPlayerListener {
    /**
     * Milestone events already handled for the current playback; the 4 is only the set's initial
     * capacity.
     */
    private val eventsSent = HashSet<Events>(4)

    override fun onPlayPauseCalled(isPlaying: Boolean) {
        // Only a change into playing pauses the others and updates state; a pause of this video
        // does nothing here.
        if (isPlaying) {
            adapter.pauseOtherVideos(videoItem!!)
            adapter.updateVideoPlayState(videoItem)
        }

    }

    override fun playerErrorOccurred() {
        // Errors are acted on only when the view exists and is visible in the activity; otherwise
        // the callback does nothing.
        if (wapoVideoView != null && wapoVideoView.visibleInActivity) {
            wapoVideoView.clearRunnables()
            wapoVideoView.stop()
            adapter.handleVideoError(videoItem)
        }
    }

    override fun hasNetwork(): Boolean {
        return ReachabilityUtil.isConnectedOrConnecting(adapter.context)
    }

    override fun onNetworkUnavailable() {
        Toast.makeText(adapter.context, R.string.bulk_update_network_message, Toast.LENGTH_LONG).show()
    }

    override fun videoPlayStarted() {
        (adapter.context as BaseActivity).stopPIPPlayer()
        // Animated items hide their GIF placeholder, looked up by video URL in the adapter's
        // holder map; ordinary videos instead ask the adapter to pause the other inline videos.
        if (videoItem!!.animated) {
            val holder = adapter.videoViews.get(videoItem.videoUrl) as ArticleContentAdapter.WapoVideoViewHolder?
            if (holder != null) {
                holder.mGifImage.visibility = View.GONE
            }
        } else {
            adapter.pauseOtherVideos(videoItem!!)
        }
        adapter.updateVideoPlayState(videoItem)
        // Clearing here means a replay reports the 25, 50 and 75 percent milestones again.
        eventsSent.clear()
        // Non-autoplay videos send a start event with host and content id; autoplay ones use the
        // animated-video tracker with only stream, title and article.
        if (!videoItem.autoPlay) {
            Measurement.trackVideo(Measurement.getMeasurementMap(), wapoVideoView!!.currentVideo!!.streamUrl, wapoVideoView.currentVideo!!.title, Events.EVENT_VIDEO_START, videoItem.videoHost, adapter.article, videoContentId)
        } else {
            Measurement.trackAnimatedVideo(Measurement.getMeasurementMap(), wapoVideoView!!.currentVideo!!.streamUrl, wapoVideoView.currentVideo!!.title, adapter.article)
        }
    }

    override fun videoPlayCompleted(resetVideoOnComplete: Boolean) {
        // Completion is tracked only for non-autoplay items, but the player is stopped in every
        // case.
        if (videoItem != null && !videoItem.autoPlay) {
            Measurement.trackVideo(Measurement.getMeasurementMap(), wapoVideoView!!.currentVideo!!.streamUrl, wapoVideoView.currentVideo!!.title, Events.EVENT_VIDEO_COMPLETE, videoItem.videoHost, adapter.article, videoContentId)
        }

        wapoVideoView!!.stop()
        // When the player is not reset on completion and a poster image exists, the image is shown
        // again and animated items get their GIF placeholder back, reversing what videoPlayStarted
        // hid.
        if (!resetVideoOnComplete && videoItem != null && videoItem.videoImage != null) {
            adapter.showVideoImage(wapoVideoView)

            if (videoItem.animated) {
                val holder = adapter.videoViews.get(videoItem.videoUrl) as ArticleContentAdapter.WapoVideoViewHolder?
                if (holder != null) {
                    holder.mGifImage.visibility = View.VISIBLE
                }
            }
        }
    }


    override fun onRotateButtonClicked() {
        if (videoItem == null) {
            return
        }

        stopPersistentPodcastPlayer()

        val intent = Intent(adapter.context, NativeFullVideoActivity::class.java)
        intent.putExtra(NativeFullVideoActivity.VideoInfoExtraParamName, videoItem.toFullVideoActivityInfo(wapoVideoView!!.currentVideo!!.streamUrl))
        // A start position is added only when the duration is positive, so a video with no known
        // duration sends no position extra.
        if (wapoVideoView.duration > 0) {
            intent.putExtra(NativeFullVideoActivity.VideoStartPosExtraParamName, wapoVideoView.playTime.toLong())
        }
        // Caption availability and the current caption toggle are carried over as boolean extras.
        intent.putExtra("isCaptionsAvailable", wapoVideoView.videoPlayer!!.hasSubtitles())
        intent.putExtra("isCaptionsEnabled", wapoVideoView.videoPlayer!!.shouldShowSubtitles())
        // FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        adapter.pauseAllInlineVideoContent()
        wapoVideoView.hideControls()
        adapter.context.startActivity(intent)
    }

    private fun stopPersistentPodcastPlayer() {
        // On SDK levels below Jelly Bean this returns without touching the podcast player.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return
        }
        // Stops podcast playback, clears the persistent-player visibility flag and removes its
        // fragment; the cast below requires the adapter's context to be a PodcastActivity.
        PodcastManager.stop(adapter.context)
        PodcastManager.getInstance().shouldPersistentPlayerBeVisible = false
        (adapter.context as PodcastActivity).removePersistentPlayerFragment()
    }

    override fun onPIPButtonClicked() {
        if (videoItem == null) {
            return
        }

        stopPersistentPodcastPlayer()

        val intent = Intent(adapter.context, NativeFullVideoActivity::class.java)
        intent.putExtra(NativeFullVideoActivity.VideoInfoExtraParamName, videoItem.toFullVideoActivityInfo(wapoVideoView!!.currentVideo!!.streamUrl))
        if (wapoVideoView.duration > 0) {
            intent.putExtra(NativeFullVideoActivity.VideoStartPosExtraParamName, wapoVideoView.playTime.toLong())
        }
        // This flag is the only difference from onRotateButtonClicked; it is passed as the string
        // "true", not a boolean.
        intent.putExtra("shouldEnterPIP", "true")
        intent.putExtra("isCaptionsAvailable", wapoVideoView.videoPlayer!!.hasSubtitles())
        intent.putExtra("isCaptionsEnabled", wapoVideoView.videoPlayer!!.shouldShowSubtitles())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        adapter.pauseAllInlineVideoContent()
        wapoVideoView.hideControls()
        adapter.context.startActivity(intent)
    }

    override fun onShareButtonClicked() {
        if (videoItem == null) {
            return
        }

        // A null caption becomes an empty string; sharing then needs a non-empty short URL and
        // otherwise does nothing, leaving the controls visible.
        if (videoItem.videoCaption == null)
            videoItem.videoCaption = ""

        if (!TextUtils.isEmpty(wapoVideoView!!.currentVideo!!.shortUrl)) {
            Measurement.trackSocialShare(wapoVideoView.currentVideo!!.shortUrl, adapter.article)
            Utils.share(adapter.context, wapoVideoView.currentVideo!!.shortUrl,
                    wapoVideoView.currentVideo!!.title, adapter.context.getString(R.string.recirculation_header), adapter.getArticle(), false, adapter.sectionTitle)
            wapoVideoView.hideControls()
        }
    }

    override fun videoPercentageWatched(currentPercentage: Float) {
        var event: Events? = null
        // Thresholds are checked from the highest down, so a jump from 10% to 80% reports only the
        // 75 event; 25 and 50 follow only if progress later falls back below 75.
        if (currentPercentage >= 75.0f) {
            event = Events.EVENT_VIDEO_PLAYED_75
        } else if (currentPercentage >= 50.0f) {
            event = Events.EVENT_VIDEO_PLAYED_50
        } else if (currentPercentage >= 25.0f) {
            event = Events.EVENT_VIDEO_PLAYED_25
        }
        // Each milestone is marked as sent even for autoplay items, whose events are not tracked,
        // so the set still blocks repeats.
        if (event != null && !eventsSent.contains(event)) {
            if (videoItem != null && !videoItem!!.autoPlay) {
                Measurement.trackVideo(Measurement.getMeasurementMap(), wapoVideoView!!.currentVideo!!.streamUrl,
                        wapoVideoView.currentVideo!!.title, event, videoItem.videoHost, adapter.article, videoContentId)
            }
            eventsSent.add(event)
        }
    }


    /**
     * Ad start and completion are tracked for every item, autoplay ones included, and videoItem is
     * asserted non-null here.
     */
    override fun adPlayStarted() {
        Measurement.trackVideo(Measurement.getMeasurementMap(), wapoVideoView!!.currentVideo!!.streamUrl,
                wapoVideoView.currentVideo!!.title, Events.EVENT_VIDEO_AD_START,
                videoItem!!.videoHost, adapter.article, videoContentId)
    }

    override fun adPlayCompleted() {
        Measurement.trackVideo(Measurement.getMeasurementMap(), wapoVideoView!!.currentVideo!!.streamUrl,
                wapoVideoView.currentVideo!!.title, Events.EVENT_VIDEO_AD_COMPLETE,
                videoItem!!.videoHost, adapter.article, videoContentId)
    }

}
