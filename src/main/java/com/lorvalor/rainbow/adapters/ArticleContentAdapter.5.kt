package com.lorvalor.rainbow.adapters

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evrerel.flagship.features.audio.MediaItemData
import com.evrerel.flagship.features.audio.views.PodcastArticleView
import com.evrerel.mediaplayer.model.Video
import com.evrerel.mediaplayer.views.WapoVideoView
import com.evrerel.util.ReachabilityUtil
import com.evrerel.util.Util
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.network.views.NetworkAnimatedImageView
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.activities.BaseActivity
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.nativecontent.AdConfig
import com.lorvalor.rainbow.model.nativecontent.BylineItem
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.PodcastItem
import com.lorvalor.rainbow.model.nativecontent.VideoSource
import com.lorvalor.rainbow.text.TextAppearanceFabric
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.views.CenterDrawableNetworkAnimatedImageView
import com.lorvalor.rainbow.views.RainbowVideoView
import java.util.HashMap
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

open class ArticleContentAdapter : BaseAdapter(), FlowableListAdapter, ArticleFragment.ScrollIdledListener {
    protected val builder = SpannableStringBuilder()

    @JvmField
    val videoViews = HashMap<String, WapoVideoViewHolder>()

    private lateinit var publishedDateFormatter: PublishedDateFormatter

    protected lateinit var article: NativeContent

    @JvmField
    var isPreview = false

    protected lateinit var context: Context
    protected lateinit var layoutInflater: LayoutInflater

    private lateinit var themeHelper: ThemeHelper

    inner class ViewLinkTag {
        var authorBioView: TextView? = null
        var bottomRule: View? = null
        var bylineBottomRule: View? = null
        var bylineTimestamp: TextView? = null
        var bylineView: TextView? = null
        var deckTextView: TextView? = null
        var titleView: TextView? = null
        var topRule: View? = null
    }

    class FloatAndWidthInfo private constructor() {
        var floatType = 0
        var widthFactor = 0

        /**
         * After recycle() the instance may be handed out again by obtain(), so callers must read
         * floatType and widthFactor before calling this.
         */
        fun recycle() {
            queue.offer(this)
        }

        companion object {
            /**
             * Pool of at most 5 spare instances; offer() drops a recycled instance when the queue
             * is full, and obtain() allocates when it is empty.
             */
            private val queue: Queue<FloatAndWidthInfo> = ArrayBlockingQueue(5)

            fun obtain(floatType: Int, widthFactor: Int): FloatAndWidthInfo {
                val result = queue.poll() ?: FloatAndWidthInfo()
                result.floatType = floatType
                result.widthFactor = widthFactor
                return result
            }
        }
    }

    /**
     * floatType 1 clears left padding, -1 clears right padding, and widthFactor 1 clears both.
     * With baseMargin 16 px and floatType 1, padding is left 0, right 16.
     */
    private fun adjustPadding(position: Int, view: View) {
        val baseMargin = context.resources.getDimensionPixelSize(2131165491)
        val leftPadding: Int
        val rightPadding: Int
        val item = getItem(position)
        val infoObject = resolveFloatAndWidthInfo(item, false)
        leftPadding = if (infoObject.floatType == 1 ||
            infoObject.widthFactor == 1) 0 else baseMargin
        rightPadding = if (infoObject.floatType == -1 ||
            infoObject.widthFactor == 1) 0 else baseMargin

        //Extra horizontal padding for vertical videos
        var extraLeftMargin = 0
        var extraRightMargin = 0
        if (item != null && item is InlinePlayableMediaContentItem) {
            val video = item.videoItem
            // Vertical videos get the extra side margins only when they neither float nor use
            // widthFactor 1.
            if (video.vertical && infoObject.floatType == 0 && infoObject.widthFactor == 0) {
                extraLeftMargin = context.resources.getDimensionPixelSize(2131166054)
                extraRightMargin = context.resources.getDimensionPixelSize(2131166055)
            }
        }
        // Recycled only after its last read above, because a later obtain() may overwrite its
        // fields.
        infoObject.recycle()
        view.setPadding(leftPadding + extraLeftMargin, view.paddingTop, rightPadding + extraRightMargin, view.paddingBottom)
    }

    // Bylines

    private fun getByLineView(position: Int, view: View?, parent: ViewGroup): View? {
        var convertView = view

        var viewTag: ViewLinkTag?
        if (convertView == null) {
            convertView = layoutInflater.inflate(2131493009, parent, false)
            viewTag = ViewLinkTag()
            convertView.tag = viewTag

            viewTag.bylineView = convertView.findViewById(R.id.article_heading_byline)
            viewTag.topRule = convertView.findViewById(R.id.top_rule)
            viewTag.bottomRule = convertView.findViewById(R.id.bottom_rule)
            viewTag.bylineBottomRule = convertView.findViewById(R.id.bottom_rule)
            viewTag.bylineTimestamp = convertView.findViewById(R.id.article_heading_byline_timestamp)
        } else {
            // A reused byline row starts with the top rule hidden, so it becomes visible only when
            // this item has a rule at position 0.
            viewTag = convertView.tag as ViewLinkTag?
            if (viewTag != null) {
                viewTag.topRule!!.visibility = View.GONE
            }
        }

        // A recycled view whose tag is not a ViewLinkTag yields null instead of a byline row.
        if (viewTag == null) {
            return null
        }
        val byLineItem = getItem(position) as? BylineItem
        var byline = byLineItem?.content
        if (byLineItem != null && byLineItem.content != null) {
            val content = byLineItem.content
            // Byline text is upper-cased with the device default locale, so the result can differ
            // between locales.
            byline = if (content != null) content.uppercase(Locale.getDefault()) else ""
        }
        val spannable: Spannable? = byline?.let { SpannableString.valueOf(it) }

        // NOTE: check more abstract way to deal with spannable
        if (spannable != null) {
            spannable.setSpan(
                TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886759)),
                0,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        viewTag.bylineView?.text = spannable
        val date = article.published
        viewTag.bylineTimestamp?.let { timestampView ->
            val spannableTimestampBylineString = SpannableStringBuilder()

            // The kicker gets its own span over exactly its text. The date below is spanned from
            // spannableLength onward, so the two spans never overlap.
            if (byLineItem != null && !byLineItem.kicker.isNullOrEmpty()) {
                spannableTimestampBylineString.append(byLineItem.kicker)
                spannableTimestampBylineString.setSpan(
                    TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886763)),
                    0,
                    spannableTimestampBylineString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The date is shown on phones, or on other devices only when the article sets
            // isShowdisplaydate.
            if (date != null && (Utils.isPhone(context) || article.isShowdisplaydate)) {
                // If the article date is with in the last 12 hours, then we want to do the short format
                val timeWithinLast12Hours = date.time + 12 * 60 * 60 * 1000L > System.currentTimeMillis()

                val spannableLength = spannableTimestampBylineString.length
                // The " · " separator is added only when a kicker already precedes the date.
                if (spannableLength > 0) {
                    spannableTimestampBylineString.append(" \u00B7 ")
                }
                spannableTimestampBylineString.append(
                    SpannableString.valueOf(if (timeWithinLast12Hours) publishedDateFormatter.HOUR_ONLY_FORMAT.format(date) else publishedDateFormatter.MONTH_DAY_ONLY_FORMAT.format(date))
                )
                spannableTimestampBylineString.setSpan(
                    TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886763)),
                    spannableLength,
                    spannableTimestampBylineString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            when {
                // The timestamp view is hidden when there is neither a kicker nor a date.
                spannableTimestampBylineString.isNotEmpty() -> {
                    timestampView.text = spannableTimestampBylineString
                    timestampView.visibility = View.VISIBLE
                }
                else -> timestampView.visibility = View.GONE
            }
        }

        val rule = byLineItem?.rule
        if (rule != null) {
            for (b in rule) {
                if (b.position == 0) {
                    viewTag.topRule!!.visibility = View.VISIBLE
                }
            }

        }
        return convertView
    }

    // Podcasts
    private fun getPodcast(position: Int, view: View?, parent: ViewGroup): View {
        var convertView = view

        if (convertView == null) {
            convertView = PodcastArticleView(context)
            // The view acts as its own tag.
            convertView.setTag(convertView)

            // Vertical padding is set only when the view is created. A reused view keeps the
            // padding it already has.
            var padding = context.resources.getDimensionPixelSize(2131165356)
            convertView.setPadding(0, padding, 0, padding)
        }
        val podcastItem = getItem(position) as? PodcastItem
        if (podcastItem != null) {
            val imageUrl = podcastItem.seriesImageURL
            val mediaModel = MediaItemData(
                podcastItem.mediaID,
                podcastItem.podtracURL,
                podcastItem.seriesName,
                podcastItem.episodeName,
                imageUrl,
                "",
                podcastItem.duration.toLong(),
                "",
                "",
                null,
                null,
                0
            )

            (convertView as PodcastArticleView).apply {
                // Unbinding first keeps a reused view from holding on to the previous episode.
                unbind()
                bind(mediaModel, themeHelper.nightModeEnabled)
            }

            // Only below API 16 does a tap open the legacy audio page in a browser, after stopping
            // picture-in-picture and inline videos.
            if (Build.VERSION.SDK_INT < 16) {

                convertView.findViewById<View>(R.id.rl_native_audio_article_view_root).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        (context as BaseActivity).stopPIPPlayer()
                        pauseAllInlineVideoContent()

                        val intent = Util.createBrowserIntent(String.format(RainbowApplication.getInstance().config.audioLegacyPageUrl, podcastItem.seriesSlug, podcastItem.episodeSlug), context)
                        context.startActivity(intent)
                    }

                })
            }
        }
        return convertView
    }

    /**
     * Autoplay needs both the preference and a Wi-Fi connection. When either is missing, the play
     * arrow is shown.
     */
    private fun shouldAutoPlayVideo(autoPlayPreference: Boolean): Boolean {
        return autoPlayPreference && ReachabilityUtil.isOnWiFi(context)
    }

    companion object {
        private val TAG = ArticleContentAdapter::class.java.simpleName

        private fun handleAdPlayback(view: WapoVideoView, data: VideoData) {
            val adConfig: AdConfig? = data.adConfig
            // Ads need the global video flag, an AdConfig with isPlayAds, and at least one of the
            // three pre-roll triggers. In every other case ads are turned off.
            if (RainbowApplication.getInstance().config.videoConfig.isPlayAd && adConfig != null
                && adConfig.isPlayAds && (data.autoPlayPreRoll || data.preRollOnly || data.playAdForEachVideo)) {
                view.setPlayAd(true)
                val adSetConfig = adConfig.adSetConfig
                // Ad play is already enabled at this point. The ad tag URL is set only when a zone
                // exists, and the zone fills the %s slot.
                if (adSetConfig != null && adSetConfig.adSetZone != null) {
                    view.setAdTagUrl(CCPAUtils.appendCCPAQueryParameterToUrl(String.format("http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/701/%s_apps&ciu_szs=300x250&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=[referrer_url]&correlator=[timestamp]&scp=vid=15,30",
                        adSetConfig.adSetZone)))
                }
                return
            }
            view.setPlayAd(false)
        }

        @JvmStatic
        fun hideVideoView(view: WapoVideoView) {
            view.visibility = View.GONE
            view.setVisibleInActivity(false)
        }
    }

    fun setUpPlayableMediaView(container: RainbowVideoView, videoItem: VideoData, position: Int, wapoVideoViewLayout: Int): View {
        // Both preview dimensions must be positive before they are used as the aspect ratio.
        if (videoItem.previewHeight > 0 && videoItem.previewWidth > 0) {
            container.setAspectRatioHeight(videoItem.previewHeight)
            container.setAspectRatioWidth(videoItem.previewWidth)
        } else {
            // Without preview dimensions, fall back to 9:16 for vertical videos and 16:9 otherwise
            val vertical = videoItem.vertical
            if (vertical) {
                container.setAspectRatioHeight(16)
                container.setAspectRatioWidth(9)
            } else {
                container.setAspectRatioHeight(9)
                container.setAspectRatioWidth(16)
            }
        }

        // Remove a WapoVideoView from the container when it was set up for a different video URL.
        val videoFrame = container.findViewById<FrameLayout>(R.id.article_media_wapo_player_container)
        if (videoFrame != null && videoFrame.childCount > 0) {
            val videoView = videoFrame.getChildAt(0)
            if (videoView != null) {
                val url = videoView.getTag(R.id.key_video_player_url) as String?
                if (!TextUtils.equals(url, videoItem.videoUrl)) {
                    videoFrame.removeViewAt(0)
                }
            }
        }

        val imageView = container.findViewById<NetworkAnimatedImageView>(R.id.video_media_image)
        val showPlayArrow = !shouldAutoPlayVideo(videoItem.autoPlay)
        if (imageView != null) {
            imageView.setSizeDirty()
            imageView.setImageLoadListener(null)
            // An unknown preview width leaves the image width unbounded.
            imageView.setMaxWidth(if (videoItem.previewWidth > 0) videoItem.previewWidth else Int.MAX_VALUE)
            if (videoItem.previewWidth > 0 && videoItem.previewHeight > 0) {
                // Example: a 640x360 preview gives about 1.78.
                imageView.setExpectedAspectRatio(videoItem.previewWidth.toFloat() / videoItem.previewHeight)
            } else {
                imageView.setExpectedAspectRatio(Float.MAX_VALUE)
            }
            imageView.setImageUrl(videoItem.videoImage, RainbowApplication.getInstance().animatedImageLoader)
            imageView.setOnClickListener(null)
            imageView.setOnClickListener(object : View.OnClickListener {
                var wapoVideoVO: Video? = null

                override fun onClick(view: View) {
                    // PostTV videos open in a web intent instead of the inline player. Live ones
                    // prefer a non-empty fallbackURL.
                    if (RainbowApplication.getInstance().config.isPostTvEnabled && VideoSource.POSTTV == videoItem.videoHost) {
                        if (videoItem.isLive && !TextUtils.isEmpty(videoItem.fallbackURL)) {
                            context.startActivity(Util.createWebIntent(videoItem.fallbackURL, context))
                        } else {
                            context.startActivity(Util.createWebIntent(videoItem.contentUrl, context))
                        }
                        return
                    }

                    val playerFrame = container.findViewById<FrameLayout>(R.id.article_media_wapo_player_container)
                    var videoViewWapoVideo: WapoVideoView? = null
                    if (playerFrame != null) {
                        playerFrame.visibility = View.VISIBLE

                        // The player at child 0 is reused when it is a WapoVideoView. Otherwise a
                        // new one is inflated to fill the frame.
                        val existingView = playerFrame.getChildAt(0)
                        videoViewWapoVideo = if (existingView is WapoVideoView) {
                            existingView
                        } else {
                            val itemView = LayoutInflater.from(context).inflate(wapoVideoViewLayout, playerFrame, false) as WapoVideoView
                            playerFrame.addView(itemView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                            itemView
                        }
                    }

                    if (videoViewWapoVideo != null) {

                        // There is one holder per video URL. Its fields are rebound on every tap,
                        // so it tracks the latest position and views for that URL.
                        val rbh = videoViews.get(videoItem.videoUrl)
                                ?: run {
                                    Log.d(TAG, "creating new video holder")
                                    val newRbh = WapoVideoViewHolder()
                                    videoViews.put(videoItem.videoUrl, newRbh)
                                    newRbh
                                }

                        rbh.mPosition = position
                        rbh.mVideoData = videoItem
                        rbh.mVideoView = container.findViewById(R.id.article_media_wapo_player_view)
                        rbh.mImageView = container.findViewById(R.id.video_media_image)
                        rbh.mGifImage = container.findViewById(R.id.image_aminated_video_gif)

                        // GIF (without sound)
                        rbh.mGifImage?.let {
                            if (videoItem.animated) {
                                it.bringToFront()
                                it.visibility = View.VISIBLE
                            } else {
                                it.visibility = View.GONE
                            }
                        }

                        // pause all other videos
                        for ((_, value) in videoViews) {
                            val vIterator = value.mVideoView
                            if (vIterator != null && vIterator.isPlaying) {
                                vIterator.pause()
                                value.mImageView?.visibility = View.VISIBLE
                            }
                        }
                        wapoVideoVO = createVideoPlayer(rbh.mVideoView,  videoItem)
                        prepareVideoView(videoViewWapoVideo,  videoItem)
                        // The URL tag is what lets the next bind keep this player instead of
                        // removing it.
                        videoViewWapoVideo.setTag(R.id.key_video_player_url, videoItem.videoUrl)
                        startVideoPlayback(videoViewWapoVideo, videoItem, wapoVideoVO)

                    }
                }
            })
            imageView.visibility = View.VISIBLE

            if (imageView is CenterDrawableNetworkAnimatedImageView) {
                imageView.setShowCenterDrawable(showPlayArrow)
            }
            imageView.let {
                // Animated items start themselves by simulating a tap. This check uses the raw
                // autoPlay preference without the Wi-Fi condition, and never runs in preview.
                if (!isPreview && videoItem.animated && videoItem.autoPlay) {
                    it.performClick()
                }
            }
        }

        return container
    }

    inner class WapoVideoViewHolder {
        var mVideoView: WapoVideoView? = null
        var mImageView: NetworkAnimatedImageView? = null
        var mGifImage: ImageView? = null
        var mPosition = 0
        var mVideoData: VideoData? = null
    }

    protected inner class InlinePlayableMediaContentItem(var videoItem: VideoData, var bottomPadding: Int?, var topPadding: Int?)

}
