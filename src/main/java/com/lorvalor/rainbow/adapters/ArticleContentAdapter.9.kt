package com.lorvalor.rainbow.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.util.Pair
import com.evrerel.flagship.features.posttv.listeners.EventListener
import com.evrerel.flagship.features.posttv.model.TrackingType
import com.evrerel.flagship.features.posttv.model.Video as PostTvVideo
import com.evrerel.mediaplayer.ads.WapoAdConfig
import com.evrerel.mediaplayer.model.Video
import com.evrerel.mediaplayer.model.VideoViewConfig
import com.evrerel.mediaplayer.tracker.WapoPlayerMode
import com.evrerel.mediaplayer.views.WapoVideoView
import com.evrerel.util.ReachabilityUtil
import com.evrerel.util.Util
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.flowout.RecycleDataViewGroup
import com.lorvalor.network.AnimatedImageLoader
import com.lorvalor.network.views.NetworkAnimatedImageView
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.event.PositionToArticleEvent
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.nativecontent.AttachedImage
import com.lorvalor.rainbow.model.nativecontent.ImageItem
import com.lorvalor.rainbow.model.nativecontent.InstagramItem
import com.lorvalor.rainbow.model.nativecontent.Item
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.text.BlockquoteSpan
import com.lorvalor.rainbow.text.TextAppearanceFabric
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Events
import com.lorvalor.rainbow.util.tracking.Measurement
import com.lorvalor.rainbow.views.CenterDrawableNetworkAnimatedImageView
import com.lorvalor.rainbow.views.ExpandingFlowableListView

import de.greenrobot.event.EventBus
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

/**
 * Adapter for the parsed article content. It also manages autoplay, pausing and tracking of inline
 * videos, and tracks the inline login promo once it is shown.
 */
open class ArticleContentAdapter(protected val context: Context, private val themeHelper: ThemeHelper) : BaseAdapter(),
    FlowableListAdapter, ArticleFragment.ScrollIdledListener {

    interface AdapterHelper {
        val eventListener: EventListener?
        val animatedImageLoader: AnimatedImageLoader?
        val isPreview: Boolean
    }

    var parentFragment: ArticleFragment? = null
    protected val embededViewOverlay: MutableList<View> = LinkedList()
    val videoViews = HashMap<String, WapoVideoViewHolder>()
    /**
     * The last playable range that autoplay ran for. Used to start only videos that newly enter
     * the range.
     */
    private var previousFirstPlayablePosition = 0
    private var previousLastPlayablePosition = 0

    /**
     * An object or holder for attributes used during the assembly of a text block
     */
    protected class TextBlockInfo {
        var type: String? = null //block type (e.g. "blockquote")
        var start = 0 //text start position within our open-ended text view parse
        var paragraphCount = 0
    }

    protected val builder = SpannableStringBuilder()
    protected val currentTextBlockInfo = TextBlockInfo()
    private val galleryViews = LinkedList<Any>()
    var onImageClickListener: OnImageClickListener? = null
    protected var article: NativeContent? = null
    protected lateinit var contentItems: MutableList<Any?>
    /**
     * Reset whenever a text view is closed out.
     */
    private var lastItemFloated = false
    var isPreview = false
    var sectionTitle: String? = null

    /**
     * Views and data for one inline video. mPosition is the adapter position compared against the
     * playable range.
     */
    class WapoVideoViewHolder internal constructor() {
        lateinit var mVideoView: WapoVideoView
        lateinit var mImageView: NetworkAnimatedImageView
        lateinit var mGifImage: ImageView
        lateinit var mVideoData: VideoData
        var mPosition = 0
    }

    /**
     * Progress marks already tracked for the current playback. Filled in init.
     */
    private val eventsSent: HashSet<Events>

    private var alreadyTrackedAmazonFTLoginPromoShown: Boolean = false

    private fun extractMediaPlayerRelatedVideo(data: VideoData?): Array<Video?>? {
        if (data?.relatedVideos != null) {
            var relatedVideos: Array<Video?>? = null
            val length = data.relatedVideos.size
            for (i in 0 until length) {
                // Conversion stops at the first null entry or empty URL. Later entries stay null,
                // and if the first entry is invalid the method returns null.
                if (data.relatedVideos[i] == null || TextUtils.isEmpty(data.relatedVideos[i].videoUrl)) {
                    break
                }
                if (relatedVideos == null) {
                    // The array is sized to the full input even when conversion stops early, so
                    // trailing slots may be null.
                    relatedVideos = arrayOfNulls(length)
                }

                val video: Video
                val builder = Video.Builder(data.relatedVideos[i].displayTitle.toString(),
                    data.relatedVideos[i].videoImage, null, data.relatedVideos[i].videoId,
                    data.relatedVideos[i].videoShareUrl,
                    data.relatedVideos[i].videoUrl)
                builder.articleUrl = parentFragment?.contentUrl
                builder.closedCaptionUrl = data.relatedVideos[i].subtitlesUrl
                builder.wapoPlayerMode = WapoPlayerMode.EMBED
                builder.adConfig = WapoAdConfig(data.relatedVideos[i].preRollOnly, data.relatedVideos[i].playAdForEachVideo,
                    data.relatedVideos[i].autoPlayPreRoll)
                video = builder.build()
                relatedVideos[i] = video
            }
            return relatedVideos
        } else {
            return null
        }
    }

    /**
     * Applies the text appearance matching the current block type to the pending text of the
     * [builder] and resets the block info
     * @param builder
     */
    private fun closeOutLastTextBlock(builder: SpannableStringBuilder) {
        currentTextBlockInfo.paragraphCount = 0
        val resources = context.resources

        // With no pending text, no span is applied. Only paragraphCount has been reset at this
        // point; type and start keep their values.
        if (currentTextBlockInfo.start >= builder.length) {
            return
        }

        val themeResId: Int?
        if ("subhead" == currentTextBlockInfo.type) {
            themeResId = themeHelper.resolveResource(R.style.ArticleSubheadText)
        } else if ("extra" == currentTextBlockInfo.type || "trailer" == currentTextBlockInfo.type) {
            themeResId = themeHelper.resolveResource(R.style.ArticleExtraText)
        } else if ("intro" == currentTextBlockInfo.type) {
            themeResId = themeHelper.resolveResource(R.style.ArticleIntroText)
        } else if ("blockquote" == currentTextBlockInfo.type) {
            //Wrap the blockquote with the appropriate spans
            val lineThickness = resources.getDimension(R.dimen.blockquote_thickness)
            builder.setSpan(BlockquoteSpan(resources.getColor(R.color.article_blockquote_accent), 1.0f,
                lineThickness), currentTextBlockInfo.start, builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            themeResId = themeHelper.resolveResource(R.style.ArticleBlockQuoteText)
        } else if ("correction" == currentTextBlockInfo.type) {
            themeResId = themeHelper.resolveResource(R.style.ArticleCorrectionText)
        } else {
            themeResId = themeHelper.resolveResource(R.style.ArticleMainText)
        }

        // Every block gets a font adjustment span from its start to the current end. For
        // blockquotes it comes on top of the BlockquoteSpan above.
        builder.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeResId), currentTextBlockInfo.start, builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        currentTextBlockInfo.type = null
        currentTextBlockInfo.start = 0
    }

    /**
     * Adds the pending text block to the given list and resets the builder so the next
     * TextView can be built
     *
     * @param parent
     */
    private fun closeOutTextView(parent: MutableList<Any>) {
        // Reset even when no text is pending.
        lastItemFloated = false
        if (builder.length > 0) {
            closeOutLastTextBlock(builder)
            // The spans are copied out before clear(), which would otherwise empty the text handed
            // to the list.
            val str = SpannableString(builder)
            builder.clear()
            parent.add(str)
        }
    }
    fun terminateAllInlineVideoContent() {
        RainbowApplication.getInstance().releaseVideoManager()
        if (!videoViews.isEmpty()) {
            Log.i("video", "terminating the inline videos")
            for ((_, value) in videoViews) {
                value.mVideoView.stop()
                value.mVideoView.setCurrentVideo(null, null)
                value.mVideoView.hideControls()
                value.mVideoView.clearRunnables()
                value.mVideoView.stop()
                hideVideoView(value.mVideoView)
                if (value.mVideoData.animated) {
                    value.mGifImage.visibility = View.VISIBLE
                }
            }
            // Holders are dropped only after every view has been stopped and detached from its
            // video.
            videoViews.clear()
        }
    }

    /**
     * Stops all the playing inline videos and resets the playable range
     */
    fun pauseAllInlineVideoContent() {
        RainbowApplication.getInstance().releaseVideoManager()
        // Zeroing the range makes the next autoplay pass treat every position below the new last
        // bound as newly entered.
        previousFirstPlayablePosition = 0
        previousLastPlayablePosition = 0
        if (!videoViews.isEmpty()) {
            Log.i("video", "pausing the inline videos")
            for ((_, value) in videoViews) {

                // Only views with an ad or video that is playing or paused are stopped and hidden.
                // Idle views keep their state.
                if (value.mVideoView.isShowingAd || value.mVideoView.isPlaying || value.mVideoView.isPaused) {
                    value.mVideoView.stop()
                    hideVideoView(value.mVideoView)
                }
                if (value.mVideoData.animated) {
                    value.mGifImage.visibility = View.VISIBLE
                }
                // The center drawable is shown only for videos that will not autoplay.
                val showCenterDrawable = !shouldAutoPlayVideo(value.mVideoData.autoPlay)
                if (value.mImageView is CenterDrawableNetworkAnimatedImageView) {
                    (value.mImageView as CenterDrawableNetworkAnimatedImageView).setShowCenterDrawable(showCenterDrawable)
                }
            }
        }
    }

    /**
     * Resets the visibility of the embedded overlay views according to the mode in their tag
     */
    private fun closeEmbeddedContent() {
        for (v in embededViewOverlay) {
            // Every overlay view must carry an Int tag, or the cast throws. Modes other than 1 to
            // 4 leave the view unchanged.
            val mode = v.tag as Int
            if (mode == 1) {//pause
                v.visibility = View.INVISIBLE
            } else if (mode == 2) {//revert to view
                v.visibility = View.VISIBLE
            } else if (mode == 3) {//hide gone
                v.visibility = View.GONE
            } else if (mode == 4) {//fade in
                UIUtils.fadeIn(v, null, 500, 0)
            }
        }
    }

    /**
     * Will pause all active Inline content (e.g. Videos)
     */
    fun pauseAllInlineContent() {
        pauseAllInlineVideoContent()
        galleryViews.clear()
        closeEmbeddedContent()
    }

    fun pauseAllActiveContent() {
        pauseAllInlineVideoContent()
    }

    /**
     * Autoplays inline videos inside a narrowed visible range, only on WiFi.
     */
    fun playAllInlineContentWhenNeeded(firstPlayablePosition: Int, lastPlayablePosition: Int) {
        var firstPlayablePositionUpdated = firstPlayablePosition
        var lastPlayablePositionUpdated = lastPlayablePosition
        if (context != null && !videoViews.isEmpty() && ReachabilityUtil.isOnWiFi(context)) {
            Log.i("video", "play autoPlay inline videos")
            // Worked example: first 10 and last 20 give a range of 10, so 10 / 2 = 5 (integer
            // division), 5 * 0.6 = 3.0, and the last playable position becomes 13. A range of 4
            // gives floor(2.4) = 2, so the last position becomes first + 2. When the last position
            // is the final content item, the range is left as is.
            val visibleRange = lastPlayablePosition - firstPlayablePosition
            if (visibleRange == 0) {
                // With a single visible position only the last bound moves, to 2. The first bound
                // stays as passed in.
                lastPlayablePositionUpdated = 2
            } else if (lastPlayablePosition != contentItems!!.size - 1) {
                // only the upper part of the visible range may autoplay
                val bufferRange = if (visibleRange >= 6)
                    Math.floor(((visibleRange / 2 * 0.6f).toDouble())).toInt()
                else
                    Math.floor((visibleRange * 0.6f).toDouble()).toInt()
                lastPlayablePositionUpdated = firstPlayablePosition +
                        bufferRange
            }

            for ((_, value) in videoViews) {
                val viewPosition = value.mPosition
                // A video starts only if it enters the range. Either the range grew downward and
                // the view lies past the previous last position, or it moved upward and the view
                // lies before the previous first position. An unchanged last bound starts nothing,
                // so videos already in range are not restarted.
                if (value.mVideoView.videoViewConfig.autoPlay && !value.mVideoView.isPlaying && viewPosition >= firstPlayablePositionUpdated
                    && viewPosition <= lastPlayablePositionUpdated
                    && (lastPlayablePositionUpdated > previousLastPlayablePosition && viewPosition > previousLastPlayablePosition
                            || lastPlayablePositionUpdated < previousLastPlayablePosition && viewPosition < previousFirstPlayablePosition)
                ) {
                    value.mVideoView.visibility = View.VISIBLE
                    value.mVideoView.setVisibleInActivity(true)
                    handleAdPlayback(value.mVideoView, value.mVideoData)

                    value.mVideoView.playVideo(0)
                }
            }
            // The range is remembered only when the block above ran, i.e. on WiFi with videos
            // present.
            previousLastPlayablePosition = lastPlayablePositionUpdated
            previousFirstPlayablePosition = firstPlayablePositionUpdated
        }
    }

    /**
     * Tracks the playback events of an inline video
     */
    private fun onVideoEvent(video: PostTvVideo, type: TrackingType, value: Any?) {
        when (type) {
            TrackingType.ON_PLAY_STARTED -> {
                // Clearing here lets each progress mark be tracked once again for every new
                // playback.
                eventsSent.clear()
                pauseTextToSpeech()
                Measurement.trackVideo(Measurement.getMeasurementMap(), video.id, video.headline,
                    Events.EVENT_VIDEO_START, video.videoCategory, article, video.contentId)
            }
            TrackingType.AD_PLAY_STARTED -> {
                Measurement.trackVideo(Measurement.getMeasurementMap(), video.id, video.headline,
                    Events.EVENT_VIDEO_AD_START, video.videoCategory, article, video.contentId)
            }
            TrackingType.AD_PLAY_COMPLETED -> {
                Measurement.trackVideo(Measurement.getMeasurementMap(), video.id, video.headline,
                    Events.EVENT_VIDEO_AD_COMPLETE, video.videoCategory, article, video.contentId)
            }
            TrackingType.VIDEO_PERCENTAGE_WATCHED -> {
                if (value is Int) {
                    var events: Events? = null
                    // Checked from the highest mark down, so a single report of 80 tracks only the
                    // 75 mark, and the 25 and 50 marks are never sent for that playback.
                    if (value >= 75) {
                        events = Events.EVENT_VIDEO_PLAYED_75
                    } else if (value >= 50) {
                        events = Events.EVENT_VIDEO_PLAYED_50
                    } else if (value >= 25) {
                        events = Events.EVENT_VIDEO_PLAYED_25
                    }
                    // each progress mark is tracked only once per playback
                    if (events != null && !eventsSent.contains(events)) {
                        Measurement.trackVideo(Measurement.getMeasurementMap(), video.id, video.headline, events,
                            video.videoCategory, article, video.contentId)
                        eventsSent.add(events)
                    }
                }
            }
            TrackingType.ON_PLAY_COMPLETED -> {
                Measurement.trackVideo(Measurement.getMeasurementMap(), video.id, video.headline,
                    Events.EVENT_VIDEO_COMPLETE, video.videoCategory, article, video.contentId)
            }
            TrackingType.ON_ERROR_OCCURRED -> {
                if (!TextUtils.isEmpty(video.fallbackUrl)) {
                    // The video manager is released before the fallback URL is opened in a web
                    // activity.
                    RainbowApplication.getInstance().releaseVideoManager()
                    context.startActivity(Util.createWebIntent(video.fallbackUrl, context))
                }
            }
            TrackingType.ON_SHARE -> {
                if (!TextUtils.isEmpty(video.shareUrl)) {
                    Measurement.trackSocialShare(video.shareUrl, article)
                    Utils.share(context, video.shareUrl, video.headline, context.getString(2131821027), article, false,
                        sectionTitle)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Narrows the given range to the children actually on screen and tracks the inline login
     * promo the first time it becomes visible
     */
    override fun onScrollIdled(parent: RecycleDataViewGroup, firstPosition: Int, lastPosition: Int) {
        var lastTop = firstPosition
        var lastBottom = lastPosition

        // Child index i is taken to be adapter position firstPosition + i. Each leading child
        // whose visible height is no more than its bottom padding moves the first position down by
        // one.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i) ?: continue
            val curRect = Rect()
            child.getLocalVisibleRect(curRect)
            if (curRect.bottom - curRect.top > child.paddingBottom) {
                Log.d(TAG, "child at first position $i is on screen")
                break
            } else {
                Log.e(TAG, "child at first position $i is not on screen")
                lastTop++
            }
        }


        // Scanning from the bottom, a child counts as on screen only if its visible part starts at
        // its top edge and reaches past its top padding.
        for (i in parent.childCount - 1 downTo 0) {
            val child = parent.getChildAt(i) ?: continue
            val curRect = Rect()
            child.getLocalVisibleRect(curRect)
            if (curRect.top == 0 && curRect.bottom > child.paddingTop) {
                Log.d(TAG, "last child at position $i is on screen")
                break
            } else {
                Log.d(TAG, "last child at position $i is not on screen")
                lastBottom--
            }
        }

        val headerVisibleRange = Pair(lastTop, lastBottom)
        // The range is inclusive. If every child was trimmed, lastTop exceeds lastBottom and the
        // loop does not run.
        for (j in headerVisibleRange.first..headerVisibleRange.second) {
            val itemType = getItemViewType(j)
            Log.d(TAG, "Visible item view type is $itemType")
            // view type of the inline login promo
            if (itemType == 29) {
                // The promo display is tracked at most once per adapter instance.
                if (!alreadyTrackedAmazonFTLoginPromoShown) {
                    alreadyTrackedAmazonFTLoginPromoShown = true
                    Measurement.trackAmazonFTLoginPromoDisplay(context, Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ARTICLE_INLINE)
                }
            }
        }
    }

    /**
     * Each call creates a new listener that forwards to onVideoEvent.
     */
    internal fun getVideoEventListener(): EventListener {
        return EventListener { video, type, value -> onVideoEvent(video, type, value) }
    }

    internal fun notifyImageClicked(url: String?) {
        val listener = onImageClickListener
        if (listener != null) {
            listener.onImageClicked(url)
        }
    }

    /**
     * Pauses every playing inline video other than the given one and its related videos
     */
    internal fun pauseOtherVideos(data: VideoData) {
        if (!videoViews.isEmpty()) {
            for ((_, value) in videoViews) {
                // The clicked video and its related videos keep playing. Animated data never
                // pauses other videos.
                if (!value.mVideoView.isSameVideo(data.videoUrl)) {
                    val videoView = value.mVideoView
                    var isRelated = false
                    if (data.relatedVideos != null) {
                        for (relatedVideo in data.relatedVideos) {
                            if (videoView.isSameVideo(relatedVideo.videoUrl)) {
                                isRelated = true
                                break
                            }
                        }
                    }
                    if (!isRelated && value.mVideoView.isPlaying && !data.animated) {
                        value.mVideoView.pause()
                    }
                }
            }
        }
    }

    internal fun openVideoFallback(data: VideoData?) {
        if (data != null && !TextUtils.isEmpty(data.fallbackURL)) {
            context.startActivity(Util.createWebIntent(data.fallbackURL, context))
        }
    }

    internal fun playInlineVideo(view: WapoVideoView, data: VideoData, video: Video) {
        // Without a stream URI the video needs a network connection. If there is none, a toast is
        // shown and nothing plays.
        if (video.streamUri == null && !ReachabilityUtil.isConnectedOrConnecting(context)) {
            Toast.makeText(context, 2131820768, Toast.LENGTH_LONG).show()
            return
        }
        view.visibility = View.VISIBLE
        view.setVisibleInActivity(true)
        // Text to speech is paused only for a video started by the user, not for an autoplaying
        // one.
        if (!view.videoViewConfig.autoPlay) {
            pauseTextToSpeech()
        }
        // A video that is neither playing nor paused is set up and started from 0. Otherwise
        // playback resumes where it was.
        if (!view.isPlaying && !view.isPaused) {
            view.setCurrentVideo(video, extractMediaPlayerRelatedVideo(data))
            handleAdPlayback(view, data)
            view.playVideo(0)
            return
        }
        view.resumePlay()
    }

    /**
     * Configures the video view for the given inline video and returns the video set on it
     */
    internal fun prepareInlineVideo(view: WapoVideoView, data: VideoData): Video {
        handleAdPlayback(view, data)
        view.setNumTimesToLoop(data.loop)
        val shouldAutoPlay = shouldAutoPlayVideo(data.autoPlay)
        val builder = Video.Builder(data.displayTitle.toString(), null, null, data.videoId,
            data.videoShareUrl, data.videoUrl)
        builder.wapoPlayerMode = WapoPlayerMode.EMBED
        builder.closedCaptionUrl = data.subtitlesUrl
        builder.articleUrl = parentFragment?.contentUrl
        builder.adConfig = WapoAdConfig(data.preRollOnly, data.playAdForEachVideo, data.autoPlayPreRoll)
        // Autoplaying and animated videos start muted.
        builder.isAutoMute = shouldAutoPlay || data.animated
        val video = builder.build()
        val configBuilder = VideoViewConfig.Builder()
        configBuilder.showAds = true
        configBuilder.showPreviewImage = true
        configBuilder.autoPlay = shouldAutoPlay
        view.setVideoViewConfig(configBuilder.build())
        view.setCurrentVideo(video, extractMediaPlayerRelatedVideo(data))
        // Animated videos show no player controls.
        view.setShowControls(!data.animated)
        return video
    }

    internal fun setVideoPlayerListener(view: WapoVideoView, data: VideoData) {
        val contentId = if (data.trackingInfo == null) null else data.trackingInfo.contentId
        // The previous listener is detached before the new one is set.
        view.setWapoPlayerListener(null)
        view.setWapoPlayerListener(InlineVideoPlayerListener(this, data, view, contentId))
    }

    internal fun getGalleryItems(content: NativeContent): Array<Item?>? {
        return imagesToItems(content.images)
    }

    internal fun closeEmbeddedArticle(holder: EmbeddedParentViewHolder, view: ExpandingFlowableListView) {
        closeOutEmbeddedContent(holder, view, false, false)
        pauseAllInlineContent()
    }

    internal fun createExternalLinkIntent(url: String?): Intent {
        // The external link is tracked before the browser intent is built.
        Measurement.mongoDbTrack(url, Measurement.trackExternalLink(Measurement.getMeasurementMap(), url))
        return Util.createBrowserIntent(url, context)
    }

    /**
     * The event is posted only when both the URL and the current article are present.
     */
    internal fun positionToArticle(contentUrl: String?) {
        val currentArticle = article
        if (contentUrl != null && currentArticle != null) {
            val event = PositionToArticleEvent(contentUrl, true)
            event.contentUrlOfParentArticle = currentArticle.contentUrl
            EventBus.getDefault().post(event)
        }
    }


    /**
     * Every value returned by getItemViewType must lie in 0..31.
     */
    override fun getViewTypeCount(): Int {
        return 32
    }

    /**
     * getItemId must return the same id for the same item across data changes.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    class Tagline internal constructor()
    class ViewLinkTag internal constructor() {
        lateinit var deckTextView: TextView
        lateinit var titleView: TextView
        lateinit var authorBioView: TextView
        lateinit var topRule: View
        lateinit var bylineTimestamp: TextView
        lateinit var bylineView: TextView
        lateinit var bylineBottomRule: View
        lateinit var bottomRule: View
    }

    class EmbeddedArticleDivider internal constructor()

    companion object {
        private val TAG: String = ArticleContentAdapter::class.java.getSimpleName()
        private fun isInstagramVideo(item: InstagramItem): Boolean {
            return InstagramItem.ContentType.VIDEO== item.getContentType();
        }
        /**
         * Converts attached images to the image items used by the gallery
         * @param images AttachedImage array
         * @return Item converted array, or null if there are no images
         */
        @JvmStatic
        fun imagesToItems(images: Array<AttachedImage?>?): Array<Item?>? {
            var galleryImages: Array<Item?>? = null
            if (images != null) {
                // The output keeps the input's length and indexes. Null images leave null slots,
                // and an empty input gives an empty array.
                galleryImages = arrayOfNulls<Item?>(images.size)

                for (i in images.indices) {
                    val curImage = images[i]
                    if (curImage != null) {
                        val imageItem = ImageItem()
                        imageItem.title = curImage.getTitle()
                        imageItem.blurb = curImage.getBlurb()
                        imageItem.imageURL = curImage.getImageURL()
                        // A missing height or width is stored as -1.
                        imageItem.imageHeight = if (curImage.getImageHeight() != null) curImage.getImageHeight()!!.toFloat() else -1f
                        imageItem.imageWidth = if (curImage.getImageWidth() != null) curImage.getImageWidth()!!.toFloat() else -1f
                        imageItem.fullcaption = curImage.getImageCaption()
                        galleryImages[i] = imageItem
                    }
                }
            }
            return galleryImages
        }
    }

    init {
        //Set up our event set
        eventsSent = HashSet()
    }
}
