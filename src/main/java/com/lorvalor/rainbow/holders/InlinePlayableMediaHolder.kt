/*
 * Binds an article's inline video slot: a container frame, a preview image and an optional
 * caption. A tap reaches playVideo, which runs only outside preview mode and only when the
 * application implements PostTvApplication. It turns the VideoData into a Video, hands it to the
 * shared VideoManager and then calls displayVideo. displayVideo moves the manager's single player
 * frame into or out of this holder's container, depending on whether the manager's content URL
 * matches this item's, and getAdTagUrl decides whether the Video carries an ad tag.
 */
package com.lorvalor.rainbow.holders

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.evrerel.flagship.features.posttv.VideoManager
import com.evrerel.flagship.features.posttv.listeners.PostTvApplication
import com.evrerel.flagship.features.posttv.model.Video
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.adapters.ArticleContentAdapter
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.model.Config
import com.lorvalor.rainbow.model.nativecontent.AdSetConfig
import com.lorvalor.rainbow.views.CenterDrawableNetworkAnimatedImageView

class InlinePlayableMediaHolder(val itemView: View) {
    /**
     * The two required views are asserted non-null, so a layout lacking video_container or
     * video_media_image fails when the holder is built, while the caption may be absent.
     */
    val mVideoContainer: FrameLayout = itemView.findViewById(R.id.video_container)!!
    val imageView: CenterDrawableNetworkAnimatedImageView = itemView.findViewById(R.id.video_media_image)!!
    val mVideoCaption: TextView? = itemView.findViewById(R.id.video_caption)

    fun displayVideo(data: VideoData, videoManager: VideoManager) {
        val playerFrame = videoManager.playerFrame
        // The manager owns one player frame shared by every holder, and these three flags compare
        // its current content URL and its parent with this holder's item and container.
        val isPlayerFramePrev = videoManager.contentUrl == data.contentUrl
        val isPlayerDisplayed = playerFrame.parent == mVideoContainer
        val needReset = playerFrame.parent != null && !isPlayerDisplayed
        if (isPlayerFramePrev && !isPlayerDisplayed) {
            // A View can have only one parent, so a frame still attached to another container must
            // be detached before addView here, or addView would throw.
            if (needReset) {
                videoManager.removePlayerFrame()
            }
            mVideoContainer.addView(playerFrame)
        } else if (!isPlayerFramePrev && isPlayerDisplayed) {
            videoManager.removePlayerFrame()
        }
    }

    fun playVideo(data: VideoData, helper: ArticleContentAdapter.AdapterHelper) {
        val application = itemView.context.applicationContext
        if (!helper.isPreview && application is PostTvApplication) {
            val videoManager = application.videoManager
            val contentId = data.trackingInfo?.contentId
            val video = Video.Builder()
                    .setContentUrl(data.contentUrl)
                    .setId(data.videoUrl)
                    .setSubtitleUrl(data.subtitlesUrl)
                    .setShareUrl(data.videoShareUrl)
                    .setFallbackUrl(data.fallbackURL)
                    .setAdTagUrl(getAdTagUrl(data))
                    .setHeadline(data.displayTitle.toString())
                    .setVideoCategory(data.videoHost)
                    .setContentId(contentId)
                    .setSource(data)
                    .setIsLive(data.isLive)
                    .build()
            // initMedia runs first, and displayVideo then decides attachment from the manager's
            // contentUrl as it stands after that call.
            videoManager.initMedia(video, helper.eventListener)
            displayVideo(data, videoManager)
        }
    }

    private fun getAdTagUrl(data: VideoData): String? {
        val config: Config = RainbowApplication.getInstance().config
        val pAdConfig = data.adConfig
        var adTag: String? = null
        val adSetConfig: AdSetConfig? = pAdConfig?.adSetConfig
        val playAds = pAdConfig?.isPlayAds ?: false
        // No tag is built when the app-wide ad switch, the item's isPlayAds flag and at least one
        // pre-roll flag are all set; for example, isPlayAd true, isPlayAds true and preRollOnly
        // true returns null. A null adConfig makes playAds false and adSetConfig null, so the
        // result is null.
        if (config.videoConfig.isPlayAd && playAds &&
                (data.autoPlayPreRoll || data.preRollOnly || data.playAdForEachVideo)) {
            // no ad tag for these pre-roll settings
        } else if (adSetConfig != null) {
            val querySetId = adSetConfig.adSetZone
            // adSetZone fills the single %s placeholder, the bracketed tokens stay in the string
            // as written, and the CCPA query parameter is appended afterwards.
            adTag = String.format("http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/701/%s_apps&ciu_szs=300x250&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=[referrer_url]&correlator=[timestamp]&scp=vid=15,30", querySetId)
            adTag = CCPAUtils.appendCCPAQueryParameterToUrl(adTag)
        }
        return adTag
    }
}
