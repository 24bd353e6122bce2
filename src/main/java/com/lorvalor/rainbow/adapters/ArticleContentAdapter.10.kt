package com.lorvalor.rainbow.adapters

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evrerel.mediaplayer.views.WapoVideoView
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.network.views.NetworkAnimatedImageView
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.WPUrlAnalyser
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.TrackingInfo
import com.lorvalor.rainbow.model.nativecontent.BackstoryItem
import com.lorvalor.rainbow.model.nativecontent.EmbeddedItem
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.GenericImage
import com.lorvalor.rainbow.model.nativecontent.InstagramItem
import com.lorvalor.rainbow.model.nativecontent.PullQuote
import com.lorvalor.rainbow.model.nativecontent.TweetItem
import com.lorvalor.rainbow.network.NativeArticleRequest
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.views.OverlayView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

open class ArticleContentAdapter : BaseAdapter(), FlowableListAdapter, ArticleFragment.ScrollIdledListener {

    protected lateinit var context: Context

    var loadingCurtain: View? = null
    var sectionTitle: String? = null

    protected inner class TextBlockInfo {
        var type: String? = null
        var start: Int = 0
        var paragraphCount: Int = 0
    }

    internal inner class MediaOnClickListener(private val mediaItem: GenericImage) : View.OnClickListener {

        override fun onClick(view: View) {
            // An empty hyperlink is treated like a missing one, and then the click does nothing.
            val hyperLink: String? = if (!TextUtils.isEmpty(mediaItem.hyperLink)) {
                mediaItem.hyperLink
            } else {
                null
            }

            if (hyperLink != null) {
                if (loadingCurtain != null) {
                    loadingCurtain?.visibility = View.VISIBLE
                }
                // The listener is set on the shared analyser before analysis starts, so it gets
                // the callbacks for this URL. It replaces any listener set by an earlier click.
                WPUrlAnalyser.getWPUrlAnalyser().analysedUrlListener = object : WPUrlAnalyser.AnalysedUrlListener {
                    override fun getAppSection(): String? {
                        return sectionTitle
                    }

                    // Hides the curtain that was shown just before analysis began.
                    override fun onCancelLoader() {
                        if (loadingCurtain != null) {
                            loadingCurtain?.visibility = View.GONE
                        }
                    }

                    override fun onIntentReady(intent: Intent?): Boolean {
                        return true
                    }
                }
                prepareLinkLoading(this@ArticleContentAdapter)
                WPUrlAnalyser.getWPUrlAnalyser().analyseAndStartIntent(view.context, hyperLink)
            }
        }
    }

    protected inner class TwitterContentItem : PlayableMediaContentItem {
        val tweetItem: TweetItem?

        constructor(textValue: String?, videoItem: VideoData?, tweetItem: TweetItem?) : super(textValue, videoItem, null) {
            this.tweetItem = tweetItem
        }

        /**
         * No float value and no width are passed, so position comes from a null value and
         * widthFactor is 0. The ImageData is empty.
         */
        constructor(tweetItem: TweetItem?) : super("", ImageData(), null) {
            this.tweetItem = tweetItem
        }
    }

    protected inner class InstagramContentItem : PlayableMediaContentItem {
        val instagramItem: InstagramItem?

        constructor(textValue: String?, videoItem: VideoData?, instagramItem: InstagramItem?) : super(textValue, videoItem, null) {
            this.instagramItem = instagramItem
        }

        /**
         * This constructor and the video one differ only in the second parameter's type, so a bare
         * null there needs a cast to choose between them.
         */
        constructor(textValue: String?, imageItem: ImageData?, instagramItem: InstagramItem?) : super(textValue, imageItem, null) {
            this.instagramItem = instagramItem
        }
    }

    protected open inner class PlayableMediaContentItem : MediaContentItem {
        val videoData: VideoData?

        constructor(floatValue: String?, videoItem: VideoData?, widthValue: String?) : super(floatValue, null as GenericImage?, null as ImageData?, widthValue) {
            this.videoData = videoItem
        }

        constructor(floatValue: String?, imageData: ImageData?, widthValue: String?) : super(floatValue, null as GenericImage?, imageData, widthValue) {
            this.videoData = null
        }
    }

    open inner class MediaContentItem {
        var floatPosition: Int = 0
        var widthFactor: Int = 0
        val mediaItem: GenericImage?
        val imageData: ImageData?
        var topPadding: Int? = null
        var bottomPadding: Int? = null

        constructor(floatValue: String?, mediaItem: GenericImage?, imageData: ImageData?, widthValue: String?) {
            this.floatPosition = UIUtils.floatPositionToIntValue(floatValue)
            this.mediaItem = mediaItem
            this.imageData = imageData

            // Case-insensitive mapping: "full-bleed" gives 1, "mug" gives 2, while null, "default"
            // and any other value give 0. The other constructor repeats this mapping, so change
            // both together.
            if (widthValue != null && !widthValue.equals("default", ignoreCase = true)) {
                if (widthValue.equals("full-bleed", ignoreCase = true)) {
                    widthFactor = 1
                } else if (widthValue.equals("mug", ignoreCase = true)) {
                    widthFactor = 2
                } else {
                    widthFactor = 0
                }
            } else {
                widthFactor = 0
            }
        }

        constructor(floatValue: String?, mediaItem: GenericImage?, imageData: ImageData?, widthValue: String?, topPadding: Int?, bottomPadding: Int?) {
            this.floatPosition = UIUtils.floatPositionToIntValue(floatValue)
            this.mediaItem = mediaItem
            this.imageData = imageData
            this.topPadding = topPadding
            this.bottomPadding = bottomPadding
            if (widthValue != null && !widthValue.equals("default", ignoreCase = true)) {
                if (widthValue.equals("full-bleed", ignoreCase = true)) {
                    widthFactor = 1
                } else if (widthValue.equals("mug", ignoreCase = true)) {
                    widthFactor = 2
                } else {
                    widthFactor = 0
                }
            } else {
                widthFactor = 0
            }
        }
    }

    protected inner class InlinePlayableMediaContentItem(var videoItem: VideoData?, var bottomPadding: Int?, var topPadding: Int?)

    protected inner class PullQuoteItem(floatValue: String?, val itemData: PullQuote?) {
        var floatPosition: Int

        init {
            this.floatPosition = UIUtils.floatPositionToIntValue(floatValue)
        }
    }

    internal inner class PublishedDateFormatter private constructor() {
        /**
         * These SimpleDateFormat objects are shared by every call on this instance and are not
         * thread-safe, so use one formatter per thread.
         */
        val HOUR_ONLY_FORMAT: SimpleDateFormat = SimpleDateFormat("h:mm a")

        private val MONTH_DAY_FORMAT: SimpleDateFormat = SimpleDateFormat("MMMM dd, h:mm a")

        private val MONTH_DAY_YEAR_FORMAT: SimpleDateFormat = SimpleDateFormat("MMM dd, yyyy")

        val MONTH_DAY_ONLY_FORMAT: SimpleDateFormat = SimpleDateFormat("MMMM d")

        fun format(published: Date): String? {
            val now = Date()
            val dayDiff = getDifferenceBetweenTwoDates(now, published)
            // Hours are only measured when the published date is today or later. Division
            // truncates, so 2 h 59 min ago gives 2, and a future date gives a negative value.
            val hourDiff: Long = if (dayDiff <= 0) {
                (now.time - published.time) / (60 * 60 * 1000)
            } else {
                0
            }
            val simpleDateFormat = getSimpleDateFormatBasedonDaysAndSectionName(dayDiff, hourDiff)
            return simpleDateFormat?.format(published)
        }

        /**
         * Hour, minute and second are cleared on both calendars in the default time zone, so the
         * result counts whole days, not elapsed 24-hour spans. It is positive when one is later
         * than two.
         */
        private fun getDifferenceBetweenTwoDates(one: Date, two: Date): Long {

            // get the first date
            val calendar1 = Calendar.getInstance()
            calendar1.time = one
            // Set time component to zero, so only the difference in dates is calculated.
            calendar1.set(Calendar.HOUR_OF_DAY, 0)
            calendar1.set(Calendar.MINUTE, 0)
            calendar1.set(Calendar.SECOND, 0)

            // get the second date
            val calendar2 = Calendar.getInstance()
            calendar2.time = two
            calendar2.set(Calendar.HOUR_OF_DAY, 0)
            calendar2.set(Calendar.MINUTE, 0)
            calendar2.set(Calendar.SECOND, 0)

            // get the difference in milliseconds
            val diff = calendar1.timeInMillis - calendar2.timeInMillis
            val secondsInMilli = (1000 * 60 * 60 * 24).toLong()
            return diff / secondsInMilli
        }

        private fun getSimpleDateFormatBasedonDaysAndSectionName(dayDifference: Long, hourDifference: Long): SimpleDateFormat {
            return if (dayDifference == 0L && hourDifference <= 23) {
                MONTH_DAY_YEAR_FORMAT
            } else if (dayDifference in 1..365) {
                MONTH_DAY_YEAR_FORMAT
            } else {
                MONTH_DAY_YEAR_FORMAT
            }
        }
    }

    internal inner class WapoVideoViewHolder private constructor() {
        var mPosition: Int = 0
        var mVideoData: VideoData? = null
        var mVideoView: WapoVideoView? = null
        var mImageView: NetworkAnimatedImageView? = null
        var mGifImage: ImageView? = null
    }

    internal class DoubleTapOverlayListener(private val overlayView: OverlayView) : View.OnClickListener {
        private val overlay: View

        init {
            this.overlay = overlayView.overlayView
        }

        override fun onClick(view: View) {

            if (overlayView != null) {
                overlayView.enableOverlay(true)
            } else {
                overlay.visibility = View.VISIBLE
            }

            // Once the first full screen image has been tapped, show the text and never again
            val text = overlay.findViewById(R.id.double_tap_overlay_text) as TextView
            // The flag is cleared on the first tap, so later taps show the overlay with its text
            // emptied.
            if (PrefUtils.isFirstFullscreenTap(overlay.context)) {
                PrefUtils.setFirstFullscreenTap(overlay.context, false)
                text.setText(R.string.images_full_screen_help)
            } else {
                text.text = null
            }

            // Create the shared animations
            val fadeInAnimation = AnimationUtils.loadAnimation(overlay.context, android.R.anim.fade_in)
            val fadeOutAnimation = AnimationUtils.loadAnimation(overlay.context, android.R.anim.fade_out)
            // Keeps the overlay fully visible for 2000 ms after the fade-in ends, then fades it
            // out.
            fadeOutAnimation.startOffset = 2000

            // Once the fade out animation completes, hide the overlay
            fadeOutAnimation.setAnimationListener(object : UIUtils.AnimationCallback() {
                override fun onAnimationEnd(animation: Animation) {
                    overlay.visibility = View.GONE
                }
            })

            // Once the fade in animation completes, start the fade out animation
            fadeInAnimation.setAnimationListener(object : UIUtils.AnimationCallback() {
                override fun onAnimationEnd(animation: Animation) {
                    overlay.startAnimation(fadeOutAnimation)
                }
            })

            // Start the fade in animation
            overlay.startAnimation(fadeInAnimation)
        }

    }

    // Small pool of reusable instances, handed out by obtain() and returned by recycle()
    internal class FloatAndWidthInfo private constructor() {

        private var floatType: Int = 0
        private var widthFactor: Int = 0

        companion object {

            /**
             * At most five instances are kept. poll() returns null when the queue is empty, so a
             * new one is made, and offer() on a full queue returns false and drops the instance.
             */
            private val queue: Queue<FloatAndWidthInfo> = ArrayBlockingQueue(5)

            fun obtain(mFloatType: Int, mWidthFactor: Int): FloatAndWidthInfo {
                var info = queue.poll()
                if (info == null) {
                    info = FloatAndWidthInfo()
                }
                // Both fields are overwritten on every obtain(), so a pooled instance carries
                // nothing over from its last use.
                info.floatType = mFloatType
                info.widthFactor = mWidthFactor
                return info
            }
        }

        /**
         * Do not use an instance after recycling it; a later obtain() may hand the same object out
         * with new values.
         */
        fun recycle() {
            queue.offer(this)
        }
    }

    class ImageData {
        var imageUrl: String? = null
        var imageCaption: String? = null
        var imageHeight: Int? = null
        var imageWidth: Int? = null
    }

    open inner class EmbeddedParentViewHolder() {
        var omnitureData: TrackingInfo? = null
        var position: Int = 0
        var isOpen: Boolean = false
        var children: List<Any>? = null
        var contentRequest: NativeArticleRequest? = null
        var imageURL: String? = null
        var headline: String? = null
        var deck: String? = null
        open var url: String? = null
        var byline: String? = null
        var lmt: Long? = null
        var imageHeight: Int? = null
        var imageWidth: Int? = null
        var upscale: Boolean = false

        constructor(embeddedItem: EmbeddedItem?) : this() {
            // With a null item every field keeps its default, and the clean-up below has nothing
            // to change.
            if (embeddedItem != null) {
                imageURL = embeddedItem.imageURL
                headline = embeddedItem.headline
                deck = embeddedItem.deck
                url = embeddedItem.url
                byline = embeddedItem.byline
                this.lmt = embeddedItem.lmt
                this.imageHeight = embeddedItem.imageHeight
                this.imageWidth = embeddedItem.imageWidth
                upscale = embeddedItem.upscale
            }

            // Empty strings become null so callers only test for null. Only deck is also cleared
            // when it holds nothing but whitespace or control characters.
            if (imageURL != null && imageURL!!.isEmpty()) {
                imageURL = null
            }

            if (headline != null && headline!!.isEmpty()) {
                headline = null
            }

            if (deck != null && deck!!.trim { it <= ' ' }.isEmpty()) {
                deck = null
            }

            if (url != null && url!!.isEmpty()) {
                url = null
            }

            if (byline != null && byline!!.isEmpty()) {
                byline = null
            }
        }

    }

    inner class EmbeddedBackstoryViewHolder : EmbeddedParentViewHolder {
        var backupText: String? = null
        private var backupUrl: String? = null

        constructor(backstoryItem: BackstoryItem) : super(backstoryItem) {
            this.backupText = backstoryItem.backupText
            this.backupUrl = backstoryItem.backupImage

            // Whitespace-only backup values count as absent, the same rule as deck in the parent.
            if (backupText != null && backupText!!.trim { it <= ' ' }.isEmpty()) {
                backupText = null
            }

            if (backupUrl != null && backupUrl!!.trim { it <= ' ' }.isEmpty()) {
                backupUrl = null
            }
        }
    }

    inner class EmbeddedParentGalleryViewHolder(val galleryItem: GalleryItem) : EmbeddedParentViewHolder() {
        val widthFactor: Int


        init {
            // Only "full-bleed" (any case) gives 1. Unlike MediaContentItem, "mug" is not
            // recognised here and gives 0.
            this.widthFactor = if (galleryItem.widthFactor != null && galleryItem.widthFactor.equals("full-bleed", ignoreCase = true)) 1 else 0
        }

        // The gallery's own content URL takes the place of the stored one
        override var url: String?
            get() = if (galleryItem != null) {
                galleryItem.contenturl
            } else {
                null
            }
            set(value) {
                super.url = value
            }
    }

    internal class CrashView(context: Context) : View(context)
}
