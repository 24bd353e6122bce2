package com.lorvalor.rainbow.adapters

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrerel.flagship.features.posttv.listeners.EventListener
import com.evrerel.flagship.features.posttv.listeners.PostTvApplication
import com.lorvalor.android.recirculation.carousel.CarouselView
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.network.AnimatedImageLoader
import com.lorvalor.network.views.NetworkAnimatedImageView
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.holders.InlinePlayableMediaHolder
import com.lorvalor.rainbow.model.nativecontent.AutoBrightItem
import com.lorvalor.rainbow.model.nativecontent.BackstoryItem
import com.lorvalor.rainbow.model.nativecontent.DeckItem
import com.lorvalor.rainbow.model.nativecontent.FacebookItem
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.InstagramItem
import com.lorvalor.rainbow.model.nativecontent.LiveBlogItem
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.PullQuote
import com.lorvalor.rainbow.model.nativecontent.TitleItem
import com.lorvalor.rainbow.model.nativecontent.TopDeckItem
import com.lorvalor.rainbow.text.GlobalFontAdjustmentSpan
import com.lorvalor.rainbow.text.TextAppearanceFabric
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.views.AutoBrightView
import com.lorvalor.rainbow.views.EmbeddedGalleryView
import com.lorvalor.rainbow.views.ExpandingFlowableListView
import com.lorvalor.rainbow.views.InlineMediaView
import com.lorvalor.rainbow.views.OverlayView
import com.lorvalor.rainbow.views.RainbowVideoView
import com.lorvalor.rainbow.views.RuleView
import com.lorvalor.rainbow.views.ScaledImageAutoBrightView
import com.lorvalor.rainbow.views.TaglineView
import com.lorvalor.rainbow.views.TextToSpeechFlowableTextView
import com.lorvalor.rainbow.views.TextToSpeechTextView
import com.lorvalor.rainbow.views.selection.LinkMovementNoSelection

/**
 * Adapter for the article's content rows, dispatching on getItemViewType. Every path through
 * getView returns a non-null view: a row that fails to bind, or binds to nothing, becomes a
 * CrashView.
 */
open class ArticleContentAdapter(
    protected val context: Context,
    protected val layoutInflater: LayoutInflater,
    private val themeHelper: ThemeHelper,
    private val adapterHelper: AdapterHelper
) : BaseAdapter(), FlowableListAdapter, ArticleFragment.ScrollIdledListener {
    /**
     * Compared with each text row's position through Utils.parsePosition, with -1 passed as the
     * default. Only the row whose position matches gets the highlight span.
     */
    var currentUtteranceKey: String? = null

    var parentFragment: ArticleFragment? = null

    protected val builder = SpannableStringBuilder()

    private val publishedDateFormatter = PublishedDateFormatter()

    /**
     * Only subclasses can replace the article. getView reads it for byline dates, auto-bright
     * colours, the title content description and crash logging.
     */
    var article: NativeContent? = null
        protected set

    var sectionTitle: String? = null

    /**
     * Fallback colours for the auto-bright row. They are used when the article has no colour and
     * are passed as the default to Utils.parseColor.
     */
    var sectionColor = 0
    var fontColor = 0

    /**
     * Supplies the image loader for video previews, and is itself passed to playVideo.
     */
    interface AdapterHelper {
        fun getAnimatedImageLoader(): AnimatedImageLoader
        fun getEventListener(): EventListener
        fun isPreview(): Boolean
    }

    /**
     * View holder kept in convertView.tag for the title and deck rows. Only the fields that the
     * row's layout uses are filled; the rest stay null.
     */
    inner class ViewLinkTag {
        var deckTextView: TextView? = null
        var titleView: TextView? = null
        var authorBioView: TextView? = null
        var topRule: View? = null
        var bottomRule: View? = null

        var bylineView: TextView? = null

        var bylineTimestamp: TextView? = null
        var bylineBottomRule: View? = null
    }

    /**
     * floatPosition is computed once, when the item is built from the quote position string.
     */
    protected inner class PullQuoteItem(
        quotePosition: String?,
        val itemData: PullQuote?
    ) {
        var floatPosition = UIUtils.floatPositionToIntValue(quotePosition)
    }

    /**
     * Paddings are in dp, and null means the default dimension is used. For example, 10 at density
     * 2.0 becomes 20 px.
     */
    protected inner class InlinePlayableMediaContentItem(
        var videoItem: VideoData?,
        var bottomPadding: Int?,
        var topPadding: Int?
    )

    /**
     * One constructor takes video data and one takes image data. Both pass null as the third base
     * argument.
     */
    protected inner class InstagramContentItem : PlayableMediaContentItem {
        val instagramItem: InstagramItem

        constructor(title: String, videoData: VideoData, instagramItem: InstagramItem) : super(title, videoData, null) {
            this.instagramItem = instagramItem
        }

        constructor(title: String, imageData: ImageData, instagramItem: InstagramItem) : super(title, imageData, null) {
            this.instagramItem = instagramItem
        }
    }

    /**
     * 1 only for a widthFactor equal to "full-bleed", ignoring case. Any other value, including
     * null, gives 0.
     */
    inner class EmbeddedParentGalleryViewHolder(val galleryItem: GalleryItem) : EmbeddedParentViewHolder() {
        val widthFactor: Int = if (galleryItem.widthFactor != null && galleryItem.widthFactor.equals(
                "full-bleed", ignoreCase = true
            )
        ) 1 else 0

        override fun getUrl(): String? {
            return galleryItem.contenturl
        }
    }

    inner class EmbeddedBackstoryViewHolder(backstoryItem: BackstoryItem) :
        EmbeddedParentViewHolder(backstoryItem) {

        var backupText: String? = null
        private var backupUrl: String? = null

        /**
         * Backup text or URL made only of whitespace or control characters is turned into null.
         * Later null checks then treat it as missing.
         */
        init {
            this.backupText = backstoryItem.backupText
            this.backupUrl = backstoryItem.backupImage
            if (this.backupText != null && this.backupText!!.trim({ it <= ' ' }).isEmpty()) {
                this.backupText = null
            }
            if (this.backupUrl != null && this.backupUrl!!.trim({ it <= ' ' }).isEmpty()) {
                this.backupUrl = null
            }
        }
    }

    /**
     * Placeholder row shown when a row cannot be built.
     */
    internal class CrashView(context: Context) : View(context)

    /**
     * Builds the row for one position. A recycled view is reused only when it matches the layout
     * the branch expects. Any exception is recorded and replaced by a CrashView, so one bad item
     * never breaks the whole list.
     */
    override fun getView(position: Int, convertViewIN: View?, parent: ViewGroup): View {
        var convertView = convertViewIN
        var view: View? = null
        /**
         * A recycled placeholder is dropped so the branch inflates a real row instead of casting
         * the CrashView.
         */
        if (convertView != null && convertView is CrashView) {
            convertView = null
        }
        // Gallery, auto-bright and carousel rows keep their own padding.
        var adjustTopAndBottomPaddingForView = true
        /**
         * Set only by the auto-bright row. It is passed on to configureEmbeddedContentViews.
         */
        var hasCustomBackground = false
        try {
            val type = getItemViewType(position)
            when (type) {
                0 -> {
                    if (convertView == null) {
                        // Inflated with a null root, so layout attributes on the XML root are not
                        // applied here.
                        convertView = layoutInflater.inflate(2131493139, null)
                        val padding =
                            context.resources.getDimensionPixelSize(2131165321)
                        convertView.setPadding(0, padding, 0, padding)
                        (convertView as RuleView).setColor(
                            context.resources.getColor(2131099734)
                        )
                        convertView.setThickness(
                            context.resources.getDimensionPixelSize(2131165308)
                        )
                    }

                    view = convertView
                }

                1 -> {
                    // Uses the text-to-speech text view when the controller is enabled.
                    view = getFlowableTextView(
                        position,
                        convertView,
                        RainbowApplication.getInstance().textToSpeechController.enabled()
                    )
                    if (view is TextToSpeechFlowableTextView) {
                        val item = getItem(position)
                        // Utterances can only be registered for SpannableString items. Any other
                        // item at this position is logged and left unhighlighted.
                        if (item is SpannableString) {
                            view.addUtterances(position, item)
                            if (Utils.parsePosition(currentUtteranceKey, -1) == position) {
                                view.setHighlightSpan(
                                    null,
                                    currentUtteranceKey,
                                    themeHelper.resolveResource(2131099692),
                                    themeHelper.resolveResource(2131100046)
                                )
                            }
                        } else {
                            Log.e(
                                TAG,
                                String.format(
                                    "text-to-speech: bad position(%d) non-spannable(%s) where spannable expected",
                                    position,
                                    item!!.toString()
                                )
                            )
                        }
                    }
                }

                // Types 2 and 4 share a layout, and so do 3 and 7. The playable variants go
                // through getPlayableMediaView.
                2 -> view = getMediaView(position, convertView, 2131493006)

                3 -> view = getMediaView(position, convertView, 2131493017)

                4 -> view = getPlayableMediaView(position, convertView, 2131493006)

                5 -> view = getInlineTweetView(position, convertView, 2131493031)

                6 -> {
                    val rainbowInstImageItem = getItem(position) as? InstagramContentItem
                    val instagramImageHolder: InstagramImageHolder?
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493028, null)
                        val stub = convertView.findViewById<ViewStub>(R.id.article_media_stub)
                        stub.setInflatedId(R.id.article_media_image)
                        stub.setLayoutResource(2131493027)
                        stub.inflate()
                        instagramImageHolder = InstagramImageHolder(convertView)
                        convertView.tag = instagramImageHolder
                    } else {
                        instagramImageHolder = convertView.tag as InstagramImageHolder?
                    }
                    // With no item the row is returned unbound.
                    if (rainbowInstImageItem == null) {
                        view = convertView
                    } else if (instagramImageHolder != null) {
                        val imageData = rainbowInstImageItem.imageData
                        // The caption comes from imageData when that is present, and otherwise
                        // from mediaItem.
                        val imageCaption: CharSequence? = if (imageData != null) {
                            imageData.imageCaption
                        } else {
                            getCaption(rainbowInstImageItem.mediaItem?.imageCaption, null)
                        }
                        if (imageCaption != null) {
                            instagramImageHolder.imageCaption = imageCaption
                        }
                        instagramImageHolder.bindHolder(rainbowInstImageItem, position, themeHelper)
                        view = convertView
                    }
                }

                7 -> view = getPlayableMediaView(position, convertView, 2131493017)

                8 -> {
                    val galleryItemHolder = getItem(position) as? EmbeddedParentGalleryViewHolder
                    val galleryView: EmbeddedGalleryView = if (convertView is EmbeddedGalleryView) {
                        convertView
                    } else {
                        layoutInflater.inflate(2131493007, parent, false) as EmbeddedGalleryView
                    }
                    // A recycled gallery view is reset, and its click listener cleared, before
                    // rebinding. Outside an ExpandingFlowableListView no listener from an earlier
                    // row survives.
                    galleryView.resetDimens(galleryView.context.resources)
                    galleryView.setOpenCloseButton(false)
                    galleryView.setOpenClickListener(null)
                    if (parent is ExpandingFlowableListView) {
                        val galleryHolder = getItem(position) as EmbeddedParentGalleryViewHolder
                        galleryHolder.setPosition(position)
                        val listView = parent
                        // Child count is the image count minus 3. For example, 7 images gives 4.
                        galleryView.setEmbeddedGalleryChildrenCount(galleryHolder.galleryItem.images.size - 3)
                        // A click flips the button to the opposite of the holder's open state,
                        // then asks the list for a new layout so the expanded height is measured.
                        galleryView.setOpenClickListener {
                            galleryView.setOpenCloseButton(!galleryHolder.getIsOpen())
                            listView.requestLayout()
                        }
                    }
                    galleryView.setOpenCloseButton(galleryItemHolder != null && galleryItemHolder.getIsOpen())
                    view = galleryView
                    adjustTopAndBottomPaddingForView = false
                }

                9 -> {
                    val mediaItem = getItem(position) as InlinePlayableMediaContentItem?
                    val mediaVideo = mediaItem?.videoItem
                    // The plain video layout is used when PostTV is off, the item or video is
                    // missing, the video is animated, or the SDK is below 16. Otherwise the row is
                    // bound through InlinePlayableMediaHolder.
                    if (!RainbowApplication.getInstance().config.isPostTvEnabled
                        || mediaItem == null
                        || mediaVideo == null
                        || mediaVideo.animated
                        || Build.VERSION.SDK_INT < 16
                    ) {
                        val item1 = getItem(position) as InlinePlayableMediaContentItem?
                        if (convertView == null) {
                            convertView = layoutInflater.inflate(2131493011, parent, false)
                        }
                        val videoData = item1?.videoItem
                        if (item1 != null && videoData != null && videoData.videoUrl != null) {
                            // Item padding is in dp and scaled by density. For example, 12 at
                            // density 3.0 becomes 36 px. Null falls back to the default dimension.
                            val topPadding = if (item1.topPadding != null) {
                                (context.resources.displayMetrics.density * item1.topPadding!!).toInt()
                            } else {
                                context.resources.getDimensionPixelSize(2131165314)
                            }
                            val bottomPadding = if (item1.bottomPadding != null) {
                                (context.resources.displayMetrics.density * item1.bottomPadding!!).toInt()
                            } else {
                                context.resources.getDimensionPixelSize(2131165313)
                            }
                            // Video setup, padding and caption are applied only when the recycled
                            // or inflated view is a RainbowVideoView.
                            if (convertView is RainbowVideoView) {
                                convertView = setUpPlayableMediaView(convertView, videoData, position, 2131493013)
                                convertView.setPadding(
                                    convertView.paddingLeft,
                                    topPadding,
                                    convertView.paddingRight,
                                    bottomPadding
                                )
                                val captionView = convertView.findViewById<TextView>(R.id.video_caption)
                                val videoCaption = videoData.videoCaption
                                if (captionView != null) {
                                    // The caption is hidden when null so a recycled row cannot
                                    // show the previous video's caption.
                                    if (videoCaption != null) {
                                        captionView.visibility = View.VISIBLE
                                        val string = SpannableString(videoCaption)
                                        string.setSpan(
                                            TextAppearanceFabric.initGlobalFontAdjustmentSpan(
                                                context,
                                                themeHelper.resolveResource(2131886740)
                                            ),
                                            0, videoCaption.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        captionView.text = string
                                    } else {
                                        captionView.visibility = View.GONE
                                    }
                                }
                            }
                        }
                        view = convertView
                    } else {
                        val item1 = getItem(position) as InlinePlayableMediaContentItem?
                        val rowView = convertView ?: layoutInflater.inflate(2131493012, parent, false)
                        view = rowView
                        val videoData = item1?.videoItem
                        if (item1 != null && videoData != null && videoData.videoUrl != null) {
                            val topPadding = if (item1.topPadding != null) {
                                (context.resources.displayMetrics.density * item1.topPadding!!).toInt()
                            } else {
                                context.resources.getDimensionPixelSize(2131165314)
                            }
                            val bottomPadding = if (item1.bottomPadding != null) {
                                (context.resources.displayMetrics.density * item1.bottomPadding!!).toInt()
                            } else {
                                context.resources.getDimensionPixelSize(2131165313)
                            }
                            // A new holder is created on every bind, even for a recycled row, and
                            // stored in the tag below.
                            val holder = InlinePlayableMediaHolder(rowView)

                            // preview image and caption for the video
                            val holderContext = holder.itemView.context
                            val resources = holderContext.resources
                            holder.itemView.setPadding(
                                holder.itemView.paddingLeft,
                                resources.getDimensionPixelSize(2131165314),
                                holder.itemView.paddingRight,
                                resources.getDimensionPixelSize(2131165313)
                            )
                            // The image view may come from a recycled row, so its size, listener,
                            // width limit and ratio are all reset before the new URL is set.
                            holder.imageView.setSizeDirty()
                            holder.imageView.setImageLoadListener(null)
                            // Width is capped at the preview width when it is known, otherwise
                            // left unbounded.
                            holder.imageView.setMaxWidth(
                                if (videoData.previewWidth > 0) videoData.previewWidth else Int.MAX_VALUE
                            )
                            // For example, a 1280x720 preview gives a ratio of about 1.78.
                            // Float.MAX_VALUE is passed when either side is unknown.
                            if (videoData.previewWidth > 0 && videoData.previewHeight > 0) {
                                holder.imageView.setExpectedAspectRatio(
                                    videoData.previewWidth.toFloat() / videoData.previewHeight
                                )
                            } else {
                                holder.imageView.setExpectedAspectRatio(Float.MAX_VALUE)
                            }
                            holder.imageView.setImageUrl(videoData.videoImage, adapterHelper.getAnimatedImageLoader())
                            holder.imageView.setOnClickListener { holder.playVideo(videoData, adapterHelper) }
                            holder.imageView.visibility = View.VISIBLE
                            // The centre drawable is shown only for videos that do not autoplay.
                            holder.imageView.setShowCenterDrawable(!videoData.autoPlay)
                            val captionView = holder.mVideoCaption
                            if (captionView != null) {
                                val videoCaption = videoData.videoCaption
                                if (videoCaption != null) {
                                    captionView.visibility = View.VISIBLE
                                    val string = SpannableString(videoCaption)
                                    string.setSpan(
                                        GlobalFontAdjustmentSpan(captionView.context, 2131886740),
                                        0, videoCaption.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                    captionView.text = string
                                } else {
                                    captionView.visibility = View.GONE
                                }
                            }
                            val applicationContext = holderContext.applicationContext
                            // Playback is wired only when the application implements
                            // PostTvApplication. Autoplay videos start at once; others are
                            // displayed through the video manager.
                            if (applicationContext is PostTvApplication) {
                                if (videoData.autoPlay) {
                                    holder.playVideo(videoData, adapterHelper)
                                } else {
                                    holder.displayVideo(videoData, applicationContext.videoManager)
                                }
                            }

                            // the video container takes 30% of the screen's longer side in portrait
                            val metrics = DisplayMetrics()
                            val itemContext = holder.itemView.context
                            // Only an AppCompatActivity context gives access to the display
                            // metrics. For example, 1920 px gives a 576 px container. Without one,
                            // the container keeps its laid-out height.
                            if (itemContext is AppCompatActivity) {
                                itemContext.windowManager.defaultDisplay.getMetrics(metrics)
                                val layoutParams = holder.mVideoContainer.layoutParams
                                if (layoutParams != null) {
                                    val screenSize =
                                        if (itemContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            metrics.heightPixels
                                        } else {
                                            metrics.widthPixels
                                        }
                                    layoutParams.height = (screenSize * 0.3).toInt()
                                }
                            }

                            rowView.tag = holder
                            rowView.setPadding(rowView.paddingLeft, topPadding, rowView.paddingRight, bottomPadding)
                        }
                    }
                }

                10 -> {
                    val tag: ViewLinkTag?
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493010, parent, false)
                        tag = ViewLinkTag()
                        convertView.tag = tag
                        tag.titleView = convertView.findViewById(R.id.article_heading_title)
                    } else {
                        tag = convertView.tag as ViewLinkTag?
                    }
                    view = convertView
                    val titleItem = getItem(position) as? TitleItem
                    // A recycled title row must carry a ViewLinkTag in its tag.
                    val titleView = tag!!.titleView
                    // Size picks the style band: 240 and up, 170 and up, 130 and up, or smaller. A
                    // missing item counts as 130.
                    val size = titleItem?.size ?: 130
                    // Orientation 1 selects the first style of each pair. No fragment counts as 0.
                    val orientation = parentFragment?.currentOrientation ?: 0
                    val titleStyle: Int
                    val bottomPadding: Int
                    if (size >= 240) {
                        titleStyle = themeHelper.resolveResource(if (orientation == 1) 2131886801 else 2131886799)
                        bottomPadding = context.resources.getDimensionPixelSize(2131165359)
                    } else if (size >= 170) {
                        titleStyle = themeHelper.resolveResource(if (orientation == 1) 2131886789 else 2131886787)
                        bottomPadding = context.resources.getDimensionPixelSize(2131165355)
                    } else if (size >= 130) {
                        titleStyle = themeHelper.resolveResource(if (orientation == 1) 2131886793 else 2131886791)
                        bottomPadding = context.resources.getDimensionPixelSize(2131165356)
                    } else {
                        titleStyle = themeHelper.resolveResource(if (orientation == 1) 2131886797 else 2131886795)
                        bottomPadding = context.resources.getDimensionPixelSize(2131165357)
                    }
                    val content = titleItem?.content
                    // Title content is HTML. Null content gives an empty title that still carries
                    // the style span.
                    val string = SpannableString(if (content != null) Html.fromHtml(content) else "")
                    string.setSpan(
                        TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, titleStyle),
                        0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    titleView!!.text = string
                    // Only the first row gets top padding; later title rows get none.
                    val topPadding = if (position == 0) context.resources.getDimensionPixelSize(2131165358) else 0
                    convertView.setPadding(convertView.paddingLeft, topPadding, convertView.paddingRight, bottomPadding)
                }

                11 -> view = getByLineView(position, convertView, parent)

                12 -> {
                    val tag: ViewLinkTag?
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493002, parent, false)
                        tag = ViewLinkTag()
                        convertView.tag = tag
                        // The deck row fills only the deck text and the bottom rule. Its top rule
                        // is not looked up.
                        tag.deckTextView = convertView.findViewById(R.id.article_deck_text)
                        tag.bottomRule = convertView.findViewById(R.id.bottom_rule)
                    } else {
                        tag = convertView.tag as ViewLinkTag?
                    }
                    view = convertView
                    val deckItem = getItem(position) as? DeckItem
                    if (deckItem != null) {
                        val string = SpannableString.valueOf(deckItem.content)
                        string.setSpan(
                            TextAppearanceFabric.initGlobalFontAdjustmentSpan(
                                context,
                                themeHelper.resolveResource(2131886765)
                            ),
                            0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        tag?.deckTextView?.text = string
                    }
                }

                13 -> {
                    // Empty spacer row whose height comes from a minimum-height dimension.
                    if (convertView == null) {
                        convertView = View(context)
                        convertView.minimumHeight = context.resources.getDimensionPixelSize(2131165311)
                    }
                    view = convertView
                }

                14 -> {
                    val pullQuoteItem = getItem(position) as? PullQuoteItem
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131492933, parent, false)
                    }
                    val quoteTextView = convertView!!.findViewById<TextView>(R.id.pull_quote_text)
                    val captionTextView = convertView.findViewById<TextView>(R.id.pull_quote_caption_text)
                    val quoteStyle = themeHelper.resolveResource(2131886746)
                    val captionStyle = themeHelper.resolveResource(2131886744)
                    // Quote text is set only when the item has data.
                    if (pullQuoteItem != null && pullQuoteItem.itemData != null) {
                        val string = SpannableString.valueOf(pullQuoteItem.itemData.content)
                        string.setSpan(
                            TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, quoteStyle),
                            0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        quoteTextView.text = string
                    }
                    val attribution = if (pullQuoteItem != null && pullQuoteItem.itemData != null) {
                        pullQuoteItem.itemData.attribution
                    } else {
                        null
                    }
                    // The attribution line is hidden when it is null or blank.
                    if (attribution != null && attribution.trim { it <= ' ' }.length > 0) {
                        val string = SpannableString.valueOf(attribution)
                        string.setSpan(
                            TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, captionStyle),
                            0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        captionTextView.text = string
                        captionTextView.visibility = View.VISIBLE
                    } else {
                        captionTextView.visibility = View.GONE
                    }
                    view = convertView
                }

                // Phones and tablets use different backstory layouts.
                15 -> if (Utils.isPhone(context)) {
                    val backstoryHolder = getItem(position) as? EmbeddedBackstoryViewHolder
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493005, parent, false)
                        // Read and share listeners are wired once, when the row is first inflated.
                        setupEmbeddedPhoneListener(
                            R.id.read_button,
                            R.id.share_button,
                            convertView,
                            getItem(position) as EmbeddedBackstoryViewHolder,
                            true
                        )
                    }
                    val headlineContainer = convertView!!.findViewById<LinearLayout>(R.id.headline_container)
                    val headlineTextView = convertView.findViewById<TextView>(R.id.headline_text)
                    convertView.findViewById<TextView>(R.id.backstory_label).visibility = View.VISIBLE
                    val mediaSlot = convertView.findViewById<View>(R.id.article_media_slot)
                    val mediaImageView = convertView.findViewById<NetworkAnimatedImageView>(R.id.article_media_image)
                    val imageURL = backstoryHolder?.imageURL
                    val headline = backstoryHolder?.headline
                    val backupText = backstoryHolder?.backupText
                    // With no image, the media slot is hidden and the backup text takes the full
                    // width. Otherwise the headline and image split the row 60/40 under a
                    // weightSum of 1.0.
                    if (imageURL == null) {
                        mediaSlot.visibility = View.GONE
                        headlineTextView.text = backupText
                        headlineTextView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        mediaImageView.setSizeDirty()
                        mediaImageView.setMaxWidth(Int.MAX_VALUE)
                        mediaImageView.setExpectedAspectRatio(Float.MAX_VALUE)
                        mediaImageView.setImageLoadListener(null)
                        mediaImageView.setImageUrl(imageURL, RainbowApplication.getInstance().animatedImageLoader)
                        mediaSlot.visibility = View.VISIBLE
                        // The headline falls back to the backup text, then to an empty string.
                        val headlineText = headline ?: backupText ?: ""
                        Log.d(
                            TAG,
                            String.format("headline=%s backupText=%s", headlineText, backupText ?: "null")
                        )
                        headlineTextView.text = headlineText
                        headlineContainer.weightSum = 1.0f
                        headlineTextView.layoutParams =
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f)
                        mediaSlot.layoutParams =
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f)
                    }
                    view = convertView
                } else {
                    val backstoryHolder = getItem(position) as? EmbeddedBackstoryViewHolder
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493000, parent, false)
                        val openHolder = getItem(position) as EmbeddedBackstoryViewHolder
                        val openButton = convertView.findViewById<View>(R.id.backstory_open_btn)
                        if (openButton != null) {
                            openButton.setOnClickListener(MediaOnClickListener(openHolder))
                        }
                    }
                    val mediaSlot = convertView!!.findViewById<View>(R.id.article_media_slot)
                    val mediaImageView = convertView.findViewById<NetworkAnimatedImageView>(R.id.article_media_image)
                    val imageURL = backstoryHolder?.imageURL
                    val headline = backstoryHolder?.headline
                    if (imageURL == null) {
                        mediaSlot.visibility = View.GONE
                        val backupTextView = convertView.findViewById<TextView>(R.id.backstory_backup_text)
                        val backupStyle = themeHelper.resolveResource(2131886722)
                        // A missing holder gives an empty backup line that still carries the style
                        // span.
                        val string = SpannableString(if (backstoryHolder != null) backstoryHolder.backupText else "")
                        string.setSpan(
                            TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, backupStyle),
                            0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        backupTextView.text = string
                    } else {
                        mediaImageView.setSizeDirty()
                        val imageWidth = backstoryHolder!!.imageWidth?.toFloat() ?: 0f
                        val imageHeight = backstoryHolder.imageHeight?.toFloat() ?: 0f
                        // Upscaling needs both dimensions to be positive. Otherwise the width is
                        // unbounded and the ratio is Float.MAX_VALUE.
                        if (backstoryHolder.upscale && imageWidth > 0f && imageHeight > 0f) {
                            val layoutParams = mediaImageView.layoutParams
                            // For example, a parent measured at 1080 with 40 px padding on each
                            // side gives 1000. An 800x600 image then gets a height of 750.
                            val availableWidth = parent.measuredWidth - parent.paddingRight - parent.paddingLeft
                            layoutParams.width = availableWidth
                            layoutParams.height = (availableWidth / imageWidth * imageHeight).toInt()
                            mediaImageView.layoutParams = layoutParams
                            mediaImageView.setMaxWidth(availableWidth)
                            mediaImageView.setExpectedAspectRatio(imageWidth / imageHeight)
                        } else {
                            mediaImageView.setMaxWidth(Int.MAX_VALUE)
                            mediaImageView.setExpectedAspectRatio(Float.MAX_VALUE)
                        }
                        mediaImageView.setImageLoadListener(null)
                        mediaImageView.setImageUrl(imageURL, RainbowApplication.getInstance().animatedImageLoader)
                        mediaSlot.visibility = View.VISIBLE
                        val backupText = backstoryHolder.backupText
                        val string = SpannableString(headline ?: backupText ?: "")
                        Log.d(
                            TAG,
                            String.format(
                                "headline=%s backupText=%s",
                                headline ?: "null",
                                backupText ?: "null"
                            )
                        )
                        val headlineTextView = convertView.findViewById<TextView>(R.id.headline_text)
                        headlineTextView.setTextAppearance(context, themeHelper.resolveResource(2131886720))
                        headlineTextView.text = string
                    }
                    view = convertView
                }

                // On tablets, types 16 and 19 go through getEmbeddedView.
                16, 19 -> if (!Utils.isPhone(context)) {
                    convertView = getEmbeddedView(position, convertView, parent)
                    view = convertView
                } else {
                    val viewHolder = getItem(position) as? EmbeddedParentViewHolder
                    // On phones convertView is ignored and a fresh row is inflated on every bind.
                    // The read and share listeners therefore always belong to this position's
                    // holder.
                    val containerLayout = layoutInflater.inflate(2131493005, parent, false)

                    if (parent is ExpandingFlowableListView) {
                        (getItem(position) as EmbeddedParentViewHolder).setPosition(position)
                    }

                    // configure the read/share buttons.
                    setupEmbeddedPhoneListener(
                        R.id.read_button,
                        R.id.share_button,
                        containerLayout,
                        getItem(position) as EmbeddedParentViewHolder,
                        false
                    )

                    val headlineLinearLayout = containerLayout.findViewById<LinearLayout>(R.id.headline_container)

                    // blurb/description/lede
                    val blurb = viewHolder?.deck
                    val blurbTextView = containerLayout.findViewById<TextView>(R.id.blurb_text)
                    val headlineTextView = containerLayout.findViewById<TextView>(R.id.headline_text)
                    val bylineTextView = containerLayout.findViewById<TextView>(R.id.byline_text)
                    if (blurb != null) {
                        blurbTextView.text = blurb
                        blurbTextView.setVisibility(View.VISIBLE)
                    }

                    // headline
                    val headline = viewHolder?.headline
                    if (headline != null) {
                        headlineTextView.text = headline
                        headlineTextView.setVisibility(View.VISIBLE)
                    } else {
                        headlineTextView.text = null
                    }

                    // byline/timestamp
                    val byline = viewHolder?.byline
                    val timestamp = article?.published
                    val hasDate = timestamp != null && (Utils.isPhone(context) || article!!.isShowdisplaydate)
                    // Byline and date are upper-cased and joined with " | ", as in "NAME | DATE".
                    // Either one alone appears without the separator.
                    if (byline != null || hasDate) {
                        val bylineBuilder = SpannableStringBuilder()
                        if (byline != null) {
                            bylineBuilder.append(byline.toUpperCase())
                        }
                        if (timestamp != null && hasDate) {
                            if (bylineBuilder.length > 0) {
                                bylineBuilder.append(" | ")
                            }
                            var dateStr: String = publishedDateFormatter.format(timestamp)
                            dateStr = dateStr.toUpperCase()
                            bylineBuilder.append(dateStr)
                        }
                        bylineTextView.text = bylineBuilder
                        bylineTextView.setVisibility(View.VISIBLE)
                    } else {
                        bylineTextView.text = null
                    }

                    // image beside the headline, 40% of the row when present
                    val imageURL = viewHolder?.imageURL
                    val mediaSlot = containerLayout.findViewById<View>(R.id.article_media_slot)
                    val mediaImageView = containerLayout.findViewById<NetworkAnimatedImageView>(R.id.article_media_image)
                    // The image takes 40% of the row beside a 60% headline. A missing URL hides
                    // both the slot and the image and gives the headline full width.
                    if (imageURL != null) {
                        mediaImageView.setImageUrl(imageURL, RainbowApplication.getInstance().animatedImageLoader)
                        val imageWidth = viewHolder!!.imageWidth
                        val imageHeight = viewHolder.imageHeight
                        val hasImageSize = imageHeight != null && imageHeight > 0 && imageWidth != null && imageWidth > 0
                        if (hasImageSize) {
                            mediaImageView.setMaxWidth(imageWidth!!)
                            mediaImageView.setExpectedAspectRatio(imageWidth.toFloat() / imageHeight!!)
                        }
                        headlineLinearLayout.weightSum = 1.0f
                        headlineTextView.layoutParams =
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f)
                        mediaSlot.layoutParams =
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f)
                        // Upscaling needs a known image size. For example, an inner width of 1000
                        // gives a 400 px image view, so a 600x400 image becomes 400x266.
                        if (hasImageSize && viewHolder.upscale) {
                            val layoutParams = mediaImageView.layoutParams
                            val imageViewWidth =
                                ((parent.measuredWidth - parent.paddingRight - parent.paddingLeft) * 0.4f).toInt()
                            val imageViewHeight =
                                (imageViewWidth.toFloat() / imageWidth!! * imageHeight!!).toInt()
                            layoutParams.width = imageViewWidth
                            layoutParams.height = imageViewHeight
                            mediaImageView.layoutParams = layoutParams
                            mediaImageView.setMaxWidth(imageViewWidth)
                            mediaImageView.setExpectedAspectRatio(imageWidth.toFloat() / imageHeight)
                        }
                    } else {
                        mediaSlot.visibility = View.GONE
                        mediaImageView.visibility = View.GONE
                        headlineTextView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }

                    view = containerLayout
                }

                17 -> {
                    val tag: ViewLinkTag?
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493002, parent, false)
                        tag = ViewLinkTag()
                        convertView.tag = tag
                        tag.deckTextView = convertView.findViewById(R.id.article_deck_text)
                        tag.topRule = convertView.findViewById(R.id.top_rule)
                        tag.bottomRule = convertView.findViewById(R.id.bottom_rule)
                    } else {
                        tag = convertView.tag as ViewLinkTag?
                    }
                    // Both rules are hidden for the top deck, including on a recycled row.
                    if (tag != null) {
                        val topDeckItem = getItem(position) as? TopDeckItem
                        tag.topRule?.visibility = View.GONE
                        tag.bottomRule?.visibility = View.GONE
                        if (topDeckItem != null) {
                            val string = SpannableString.valueOf(topDeckItem.content)
                            string.setSpan(
                                TextAppearanceFabric.initGlobalFontAdjustmentSpan(
                                    context,
                                    themeHelper.resolveResource(2131886765)
                                ),
                                0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            tag.deckTextView?.text = string
                        }
                        view = convertView
                    }
                }

                18 -> view = getAuthorInfoView(position, convertView, parent)

                // The media row is bound with the same layout as type 2. Its top padding is
                // removed and the article title becomes the content description, or an empty
                // string when there is no article.
                20 -> {
                    convertView = getMediaView(position, convertView, 2131493006)
                    convertView.contentDescription = article?.title ?: ""
                    convertView.setPadding(
                        convertView.paddingLeft,
                        0,
                        convertView.paddingRight,
                        convertView.paddingBottom
                    )
                    view = convertView
                }

                21 -> {
                    val autoBrightItem = getItem(position) as? AutoBrightItem
                    // Article colours are parsed with the adapter's colours as the default. The
                    // adapter colours are also used when the article has none.
                    val backgroundColor = if (article != null && article!!.sectionColor != null) {
                        Utils.parseColor(article!!.sectionColor, sectionColor)
                    } else {
                        sectionColor
                    }
                    val textColor = if (article != null && article!!.fontColor != null) {
                        Utils.parseColor(article!!.fontColor, fontColor)
                    } else {
                        fontColor
                    }
                    val content = autoBrightItem?.content
                    // A missing item passes template -1. When create returns null, the default
                    // auto-bright view is built instead.
                    val template = autoBrightItem?.template ?: -1
                    var autoBrightView: AutoBrightView? =
                        AutoBrightView.create(context, content, backgroundColor, textColor, template)
                    if (autoBrightView == null) {
                        autoBrightView = AutoBrightView.createDefault(
                            context, content, backgroundColor, textColor, sectionTitle
                        )
                    } else if (autoBrightView is OverlayView) {
                        val imageUrl = (autoBrightView as? ScaledImageAutoBrightView)?.imageUrl
                        val overlay: OverlayView = autoBrightView
                        // The overlay starts disabled. Taps on the overlay open the media, and
                        // taps on the view itself go to DoubleTapOverlayListener.
                        overlay.enableOverlay(false)
                        overlay.overlayView.setOnClickListener(MediaOnClickListener(autoBrightView, imageUrl))
                        autoBrightView.setOnClickListener(DoubleTapOverlayListener(overlay))
                    }
                    hasCustomBackground = autoBrightView?.hasCustomBackground() ?: false
                    view = autoBrightView
                    adjustTopAndBottomPaddingForView = false
                }

                22 -> {
                    if (PrefUtils.isTextToSpeechEnabled(context)) {
                        RainbowApplication.getInstance().textToSpeechController
                            .isCurrentArticle(article!!.contentUrl)
                    }

                    val headerDeck: TextView
                    // Any recycled TextView is reused. A new TextToSpeechTextView gets its
                    // line-spacing multiplier from a dimension resource read as a float.
                    if (convertView != null && convertView is TextView) {
                        headerDeck = convertView
                    } else {
                        headerDeck = TextToSpeechTextView(context)
                        convertView = headerDeck
                        val value = TypedValue()
                        context.resources.getValue(2131165346, value, true)
                        headerDeck.setLineSpacing(0f, value.float)
                    }

                    val deckText = getItem(position) as? CharSequence
                    if (deckText != null) {
                        // A copy of the deck text is made so each URLSpan in it can be made
                        // clickable.
                        val postText = SpannableStringBuilder(deckText)

                        val urlSpans = postText.getSpans(
                            0, deckText.length, URLSpan::class.java
                        )
                        if (urlSpans != null) {
                            for (span in urlSpans) {
                                makeLinkClickable(postText, span)
                            }
                        }

                        headerDeck.text = postText
                        // Links are followed without text selection. The touch listener returns
                        // false, so touches still reach the movement method.
                        headerDeck.movementMethod = LinkMovementNoSelection.getInstance()
                        headerDeck.setOnTouchListener { _, _ -> false }
                    }
                    // set up text to speech on deck
                    this.initializeTextToSpeechTextView(convertView, position)

                    view = convertView
                }

                23 -> {
                    val rainbowInstvidItem = getItem(position) as? InstagramContentItem
                    val instagramVideoHolder: InstagramVideoHolder?
                    if (convertView == null) {
                        // Same frame as the image row, but the stub is filled with the video
                        // layout. The listener ignores every video event.
                        convertView = layoutInflater.inflate(2131493028, null)
                        val stub = convertView.findViewById<ViewStub>(R.id.article_media_stub)
                        stub.setInflatedId(R.id.video_media_slot)
                        stub.setLayoutResource(2131493029)
                        stub.inflate()

                        val videoListener = object : RainbowVideoView.VideoListener {
                            override fun videoStarted(videoView: RainbowVideoView) {
                            }

                            override fun videoThumbnailLoaded(videoView: RainbowVideoView?) {
                            }

                            override fun videoLoaded(title: String, videoView: RainbowVideoView?) {
                            }

                            override fun videoSeemsToEnd(videoView: RainbowVideoView?) {
                            }
                        }

                        instagramVideoHolder = InstagramVideoHolder(
                            videoListener,
                            convertView
                        )
                        convertView.tag = instagramVideoHolder
                    } else {
                        instagramVideoHolder = convertView.tag as InstagramVideoHolder?
                    }
                    // With no item the row is returned unbound.
                    if (rainbowInstvidItem == null) {
                        view = convertView
                    } else if (instagramVideoHolder != null) {
                        instagramVideoHolder.bindHolder(rainbowInstvidItem, position, themeHelper)
                        view = convertView
                    }
                }

                24 -> {
                    val liveBlogItemcontent = getItem(position) as? LiveBlogItem
                    // An item with no primetime URL leaves view null, so the row becomes a
                    // CrashView.
                    if (liveBlogItemcontent != null && !TextUtils.isEmpty(liveBlogItemcontent.primetimeURL)) {
                        val liveBlogHolder = convertView?.tag as? LiveBlogHolder
                        if (convertView != null && liveBlogHolder != null) {
                            // The old holder is unbound and the tag cleared first. A view in
                            // another orientation is dropped and a new one is inflated.
                            liveBlogHolder.unbind()
                            convertView.tag = null
                            val orientation = parentFragment?.currentOrientation ?: 0
                            if (liveBlogHolder.currentOrientation == orientation) {
                                // Can reuse view
                                if (liveBlogItemcontent.primetimeURL != liveBlogHolder.primetimeURL) {
                                    liveBlogHolder.useLiveBlogItemData(liveBlogItemcontent)
                                }
                                liveBlogHolder.startBackgroundTimerForLiveBlog()
                                convertView.tag = liveBlogHolder
                                view = convertView
                            }
                        }
                        if (view == null) {
                            val liveWrapper = layoutInflater.inflate(2131493065, parent, false)
                            view = LiveBlogHolder().bindHolder(
                                liveWrapper,
                                context,
                                liveBlogItemcontent,
                                themeHelper,
                                parentFragment?.currentOrientation ?: 0
                            )
                        }
                    }
                }

                25 -> view = getLiveImageView(position, convertView, parent)

                26 -> {
                    // Inflated again unless the recycled view is already a TaglineView. Night mode
                    // is applied on every bind.
                    if (convertView !is TaglineView) {
                        convertView = layoutInflater.inflate(2131492939, parent, false)
                    }
                    (convertView as TaglineView).setNightMode(themeHelper.isNightModeEnabled)
                    view = convertView
                }

                27 -> {
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493006, null)
                    }
                    val inlineMediaView = convertView as? InlineMediaView
                    if (inlineMediaView != null) {
                        // The view is reset and its click listener cleared before rebinding, since
                        // the row may be recycled.
                        inlineMediaView.resetContent()

                        inlineMediaView.setOnClickListener(null)
                        //Render facebook full image
                        val facebookItem = getItem(position) as FacebookItem?
                        if (facebookItem == null) {
                            inlineMediaView.visibility = View.GONE
                        } else {
                            var url: String? = ""
                            if (facebookItem.imageURL != null) {
                                url = facebookItem.imageURL
                            }
                            val caption =
                                getCaption(facebookItem.imageCaption, null)

                            // If a hyperlink exists, we will assume it is an ad image.
                            val hasHyperlink = !TextUtils.isEmpty(facebookItem.hyperLink)

                            if (facebookItem.isUpscale) {
                                inlineMediaView.setUpScale(true)
                            }

                            inlineMediaView.clearImageByDetachFromWindow(false)

                            if (url != null && !url.trim { it <= ' ' }.isEmpty()) {
                                inlineMediaView.resetContent()

                                // set reserved space if the size has been provided.
                                val width = facebookItem.imageWidth
                                val height = facebookItem.imageHeight
                                // A missing size becomes -1. Space is reserved only for a positive
                                // width and a non-negative height.
                                val finalWidth = width ?: -1
                                val finalHeight = height ?: -1
                                if (finalWidth > 0 && finalHeight >= 0) {
                                    inlineMediaView.setImageReservedSpace(
                                        finalWidth, finalHeight
                                    )
                                }

                                inlineMediaView.setImageUrl(
                                    url,
                                    RainbowApplication.getInstance().animatedImageLoader
                                )
                                inlineMediaView.setVisibility(View.VISIBLE)
                            } else {
                                inlineMediaView.setVisibility(View.GONE)
                            }
                            // caption
                            inlineMediaView.setCaptionMovementMethod(LinkMovementMethod.getInstance())
                            if (caption != null) {
                                inlineMediaView.setCaptionText(caption)
                            }
                            val resources = context.resources
                            val sideInset =
                                resources.getDimensionPixelSize(2131165491)
                            inlineMediaView.setCaptionSideInset(sideInset)

                            val topPadding: Int
                            if (facebookItem.topPadding != null) {
                                // Padding is in dp. For example, 8 at density 2.5 becomes 20 px.
                                // Null falls back to the default dimension.
                                topPadding = (facebookItem.topPadding!!.toInt() * context.resources.displayMetrics.density).toInt()
                            } else {
                                topPadding =
                                    context.resources.getDimensionPixelSize(2131165314)
                            }
                            val bottomPadding: Int
                            if (facebookItem.bottomPadding != null) {
                                bottomPadding = (facebookItem.bottomPadding!!.toInt() * context.resources.displayMetrics.density).toInt()
                            } else {
                                bottomPadding =
                                    context.resources.getDimensionPixelSize(2131165313)
                            }
                            inlineMediaView.setPadding(
                                inlineMediaView.paddingLeft,
                                topPadding,
                                inlineMediaView.paddingRight,
                                bottomPadding
                            )

                            // A tap on the overlay opens the image URL. A tap on the row opens the
                            // item's link only when it has one.
                            inlineMediaView.overlayView.setOnClickListener(
                                MediaOnClickListener(
                                    inlineMediaView,
                                    url
                                )
                            )
                            if (hasHyperlink) {
                                inlineMediaView.setOnClickListener(
                                    MediaOnClickListener(
                                        facebookItem
                                    )
                                )
                            } else {
                                inlineMediaView.setOnClickListener(null)
                            }
                        }
                        view = inlineMediaView
                    }
                }

                28 -> {
                    // Inflated again unless the recycled view is a CarouselView. The carousel
                    // itself is then found by id inside the row.
                    if (convertView !is CarouselView) {
                        convertView = layoutInflater.inflate(2131492931, parent, false)
                    }
                    val carouselView = convertView!!.findViewById<CarouselView>(R.id.carousel_view)
                    val fragment = parentFragment!!
                    // Only tablets keep a reference to the carousel on the fragment.
                    if (fragment.isTablet()) {
                        fragment.carouselView = carouselView
                    }
                    carouselView.initLayout(
                        fragment.carouselRequestListener,
                        fragment,
                        themeHelper.isNightModeEnabled,
                        { notifyDataSetChanged() }
                    )
                    // When the fragment reports no carousel articles, the carousel is hidden.
                    if (fragment.getCarouselArticles(carouselView.carouselItemsFetchListener)) {
                        if (fragment.isTablet()) {
                            carouselView.visibility = if (fragment.isCarouselVisible) View.VISIBLE else View.GONE
                            if (carouselView.visibility == View.VISIBLE) {
                                carouselView.viewTreeObserver.addOnGlobalLayoutListener(
                                    object : ViewTreeObserver.OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            // The listener removes itself so requestLayout runs
                                            // only once, after the first layout pass.
                                            carouselView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                            carouselView.requestLayout()
                                        }
                                    }
                                )
                            }
                        }
                    } else {
                        carouselView.visibility = View.GONE
                    }
                    view = convertView
                    adjustTopAndBottomPaddingForView = false
                }

                29 -> view = getAmazonFTLoginPromo(position, convertView, parent)
                30 -> view = getPodcast(position, convertView, parent)
                31 -> {
                    convertView = getInterstitialLink(position, convertView, parent)
                    view = convertView
                }
                else -> view = convertView
            }
        } catch (exception: Exception) {
            // The URL and position are logged before the exception so the crash report shows which
            // article and row failed.
            FirebaseCrashlytics.getInstance().log("URL= " + article!!.contentUrl)
            FirebaseCrashlytics.getInstance().log(
                "Position: " + Integer.toString(
                    position
                )
            )
            FirebaseCrashlytics.getInstance().recordException(exception)
            Log.e(
                TAG,
                "Exception Rendering URL: \"" + article!!.contentUrl + "\" Position: " + position,
                exception
            )
            view = null
        }
        // Fallback display when view is null to prevent crash
        if (view == null) {
            if (Log.isLoggable(RainbowApplication.TAG, android.util.Log.DEBUG)) {
                Log.d(
                    RainbowApplication.TAG,
                    String.format(
                        "convertView was null for position: %s, view-type: %s",
                        position,
                        getItemViewType(position)
                    )
                )
            }
            // The placeholder skips padding changes but still goes through
            // configureEmbeddedContentViews below.
            view = CrashView(context)
            adjustTopAndBottomPaddingForView = false
        }

        /**
         * Skipped for rows that keep their own padding and for the placeholder.
         */
        if (adjustTopAndBottomPaddingForView) {
            adjustPadding(position, view)
        }

        /**
         * Runs for every row, including the placeholder, with the background flag from the
         * auto-bright branch.
         */
        configureEmbeddedContentViews(position, view, parent, hasCustomBackground)
        return view
    }

    companion object {
        private val TAG = ArticleContentAdapter::class.java.simpleName
    }
}
