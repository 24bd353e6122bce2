/*
 * Turns a NativeContent article into a flat list of row items and renders each one as an Android
 * view for a list in which media and pull quotes can float beside wrapped text. setArticle runs
 * getContentItemsFromArticle, which merges paragraphs into SpannableStrings, wraps media, tweets,
 * embeds and galleries in holder objects and appends footer rows; populateItemIds then gives every
 * item a stable id in idMap. getItemViewType maps each item to one of 32 view types, and getView
 * inflates or reuses the matching view, pads it from resolveFloatAndWidthInfo and tints rows
 * belonging to an opened embedded article or gallery. Embedded content is fetched on demand and
 * spliced into contentItems after its parent, so count has to be refreshed before
 * notifyDataSetChanged. Inline videos are kept in videoViews by URL so that scroll callbacks and
 * lifecycle calls can autoplay, pause or stop them as a group.
 */
package com.lorvalor.rainbow.adapters

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.android.volley.Response
import com.evrerel.flagship.features.audio.MediaItemData
import com.evrerel.flagship.features.audio.views.PodcastArticleView
import com.evrerel.flagship.features.posttv.listeners.EventListener
import com.evrerel.flagship.features.posttv.listeners.PostTvApplication
import com.evrerel.flagship.features.posttv.model.TrackingType
import com.evrerel.flagship.features.posttv.model.Video as PostTvVideo
import com.evrerel.mediaplayer.ads.WapoAdConfig
import com.evrerel.mediaplayer.model.Video
import com.evrerel.mediaplayer.model.VideoViewConfig
import com.evrerel.mediaplayer.tracker.WapoPlayerMode
import com.evrerel.mediaplayer.views.WapoVideoView
import com.evrerel.util.ReachabilityUtil
import com.evrerel.util.Util
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils
import com.lorvalor.android.recirculation.carousel.CarouselView
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.flowout.FlowableTextView
import com.lorvalor.flowout.RecycleDataViewGroup
import com.lorvalor.network.AnimatedImageLoader
import com.lorvalor.network.views.NetworkAnimatedImageView
import com.lorvalor.network.views.RoundedNetworkImageView
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.WPUrlAnalyser
import com.lorvalor.rainbow.activities.BaseActivity
import com.lorvalor.rainbow.activities.EmbededContentActivity
import com.lorvalor.rainbow.activities.NativeFullVideoActivity
import com.lorvalor.rainbow.adapters.models.AmazonFTLoginPromoModel
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.cache.LiveImageViewCacheManagerImpl
import com.lorvalor.rainbow.event.PositionToArticleEvent
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.holders.InlinePlayableMediaHolder
import com.lorvalor.rainbow.model.TextToSpeechUtterance
import com.lorvalor.rainbow.model.TrackingInfo
import com.lorvalor.rainbow.model.nativecontent.AdConfig
import com.lorvalor.rainbow.model.nativecontent.AnimatedVideoItem
import com.lorvalor.rainbow.model.nativecontent.AttachedImage
import com.lorvalor.rainbow.model.nativecontent.AuthorInfoItem
import com.lorvalor.rainbow.model.nativecontent.AutoBrightItem
import com.lorvalor.rainbow.model.nativecontent.BackstoryItem
import com.lorvalor.rainbow.model.nativecontent.BylineItem
import com.lorvalor.rainbow.model.nativecontent.Content
import com.lorvalor.rainbow.model.nativecontent.DeckItem
import com.lorvalor.rainbow.model.nativecontent.EmbeddedItem
import com.lorvalor.rainbow.model.nativecontent.FacebookItem
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.GenericImage
import com.lorvalor.rainbow.model.nativecontent.ImageItem
import com.lorvalor.rainbow.model.nativecontent.InstagramItem
import com.lorvalor.rainbow.model.nativecontent.InterstitialLinkItem
import com.lorvalor.rainbow.model.nativecontent.Item
import com.lorvalor.rainbow.model.nativecontent.ItemEnumirator
import com.lorvalor.rainbow.model.nativecontent.ListItem
import com.lorvalor.rainbow.model.nativecontent.LiveBlogItem
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.PodcastItem
import com.lorvalor.rainbow.model.nativecontent.PullQuote
import com.lorvalor.rainbow.model.nativecontent.SanatizedHtmlItem
import com.lorvalor.rainbow.model.nativecontent.TitleItem
import com.lorvalor.rainbow.model.nativecontent.TopDeckItem
import com.lorvalor.rainbow.model.nativecontent.TweetItem
import com.lorvalor.rainbow.model.nativecontent.VideoItem
import com.lorvalor.rainbow.model.nativecontent.VideoSource
import com.lorvalor.rainbow.network.NativeArticleRequest
import com.lorvalor.rainbow.support.AmazonFTLoginPromoHelper
import com.lorvalor.rainbow.support.AmazonFTLoginPromoUIHelper
import com.lorvalor.rainbow.support.AmazonFTTrackFetchDeviceProfileListener
import com.lorvalor.rainbow.text.BlockquoteSpan
import com.lorvalor.rainbow.text.GlobalFontAdjustmentSpan
import com.lorvalor.rainbow.text.TextAppearanceFabric
import com.lorvalor.rainbow.text.WpTextAppearanceSpan
import com.lorvalor.rainbow.util.CarouselHelper
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Events
import com.lorvalor.rainbow.util.tracking.Measurement
import com.lorvalor.rainbow.views.AutoBrightView
import com.lorvalor.rainbow.views.CenterDrawableNetworkAnimatedImageView
import com.lorvalor.rainbow.views.EmbeddedArticleView
import com.lorvalor.rainbow.views.EmbeddedGalleryView
import com.lorvalor.rainbow.views.ExpandingFlowableListView
import com.lorvalor.rainbow.views.InlineMediaView
import com.lorvalor.rainbow.views.LiveImageView
import com.lorvalor.rainbow.views.OverlayView
import com.lorvalor.rainbow.views.ProportionalLayout
import com.lorvalor.rainbow.views.RainbowVideoView
import com.lorvalor.rainbow.views.RuleView
import com.lorvalor.rainbow.views.ScaledImageAutoBrightView
import com.lorvalor.rainbow.views.TaglineView
import com.lorvalor.rainbow.views.TextToSpeechFlowableTextView
import com.lorvalor.rainbow.views.TextToSpeechTextView
import com.lorvalor.rainbow.views.selection.LinkMovementNoSelection
import com.lorvalor.rainbow.views.selection.SelectableTextView
import com.lorvalor.util.FilterList
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue
import java.util.regex.Pattern
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * Adapter for article content.
 */
open class ArticleContentAdapter(context: Context) : BaseAdapter(), FlowableListAdapter, ArticleFragment.ScrollIdledListener {

    /**
     * Context handed in at construction; it also feeds layoutInflater and themeHelper below and is
     * used for every resource lookup, toast and activity start in this adapter.
     */
    internal val context: Context = context

    /**
     * Overlay views whose visibility closeEmbeddedContent resets; each view's tag must be an Int
     * mode (1 to 4), or the cast in that method fails.
     */
    protected val embededViewOverlay: MutableList<View> = LinkedList()

    /**
     * Holders for inline WapoVideoView players, keyed by video URL. setUpPlayableMediaView creates
     * an entry the first time a video is clicked, and the pause, play and terminate methods walk
     * every entry. A second row with the same URL shares and overwrites the entry.
     */
    @JvmField
    val videoViews = HashMap<String, WapoVideoViewHolder>()

    /**
     * Shared accumulator for paragraph text while getContentItemsFromArticle runs; that method
     * holds a lock on this object for the whole build, and closeOutTextView empties it each time a
     * text row is emitted.
     */
    protected val builder = SpannableStringBuilder()

    /**
     * Start offset, paragraph count and subtype of the text block now pending in builder;
     * closeOutLastTextBlock reads it to pick the style span and resets it.
     */
    protected val currentTextBlockInfo: TextBlockInfo = TextBlockInfo()

    private val STATIC_GALLERY_IMAGE_COUNT = 3

    /**
     * Autoplay window from the previous playAllInlineContentWhenNeeded call; comparing the new
     * window with it tells which way the list moved. pauseAllInlineVideoContent resets both values
     * to 0.
     */
    private var previousFirstPlayablePosition: Int = 0

    private var previousLastPlayablePosition: Int = 0

    /**
     * Key of the text-to-speech utterance being read. Utils.parsePosition turns it into a list
     * position, and the row at that position gets the highlight span when it is bound.
     */
    @JvmField
    var currentUtteranceKey: String? = null

    /**
     * Cleared by pauseAllInlineContent; nothing in this adapter adds to it.
     */
    private val galleryViews: MutableList<Any> = ArrayList()

    private val EMBED_TOP_GALLERY = 1

    private val EMBED_VIEW_MORE = 2

    private val EMBED_VERTICAL_PHOTO_VIEWER = 3

    private val EMBED_STATIC_PHOTO_CONTAINER = 4

    /**
     * One formatter instance is shared by every row; its SimpleDateFormat fields are reused on
     * each call, so it is meant for main-thread binding only.
     */
    private val publishedDateFormatter = PublishedDateFormatter()

    // Skips embedded parent holders and story gap markers
    internal val contentItemFilter = object : FilterList.ItemFilter<Any> {
        // Used as the filter when an embedded article is expanded, so its own embedded parents and
        // its story gap marker are left out of the children spliced into this list. Any other item
        // is kept.
        override fun allowItem(item: Any): Boolean {
            return item !is EmbeddedParentViewHolder &&
                    !("STORY_GAP" == item as? String)
        }
    }

    protected val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    private val themeHelper: ThemeHelper = ThemeHelper(context)

    /**
     * Maps each content item object to its stable row id; hasStableIds returns true, so ids must
     * not change while an item stays in the list. Guarded by synchronizing on the map itself.
     */
    private val idMap: MutableMap<Any?, Long> = HashMap(10)

    /**
     * Next id handed out by populateItemIds; it only grows until setArticle resets it to 0 along
     * with idMap.
     */
    private var nextId: Long = 0

    /**
     * Default for whether media and pull quotes may float, read from a boolean resource;
     * resolveFloatAndWidthInfo ORs it with its force_float argument.
     */
    private val canFloatDefault: Boolean = context.resources.getBoolean(2131034116)

    /**
     * Ids of rows that belong to an expanded embedded article; configureEmbeddedContentViews gives
     * these rows the embedded background and shows the close bar while one of them is at the top.
     */
    private val openEmbeddedContentIds = ArrayList<Long>()

    /**
     * List view and parent holder of the embedded article that was opened last;
     * closeEmbeddedArticle() needs both to be set before it will do anything.
     */
    private var openEmbeddedParent: ExpandingFlowableListView? = null

    private var openEmbeddedParentItem: EmbeddedParentViewHolder? = null

    /**
     * Ids of rows that belong to an expanded embedded gallery, filled by populateItemIds when a
     * gallery's children are inserted and emptied by closeOutEmbeddedContent and setArticle.
     */
    @JvmField
    val openEmbeddedGalleryContentIds: MutableList<Long> = ArrayList()

    /**
     * Gallery counterparts of the two embedded-article fields above; closeEmbeddedGallery does
     * nothing unless both are set.
     */
    internal var openEmbeddedGalleryParent: ExpandingFlowableListView? = null

    internal var openEmbeddedGalleryParentItem: EmbeddedParentGalleryViewHolder? = null

    @JvmField
    internal var article: NativeContent? = null

    /**
     * Row count reported to the list. It is not derived from contentItems on each call, so every
     * place that changes contentItems sets it to contentItems.size before notifyDataSetChanged.
     */
    @JvmField
    internal var count = 0

    /**
     * Flat list of row items built by getContentItemsFromArticle; null until setArticle runs, and
     * edited in place when embedded content is opened or closed.
     */
    internal var contentItems: MutableList<Any>? = null

    /**
     * True while the last non-text item added to the working list floats, so following paragraphs
     * are joined into one flowable text row that wraps around it; closeOutTextView clears it.
     */
    private var lastItemFloated = false

    private var itemEnumirator: ItemEnumirator = ItemEnumirator()

    /**
     * Preview mode as set by the host; the adapterHelper below and setUpPlayableMediaView combine
     * it with device checks before acting on it.
     */
    @JvmField
    var isPreview = true

    @JvmField
    var onImageClickListener: OnImageClickListener? = null

    /**
     * View shown while a tapped link is being resolved; makeLinkClickable and MediaOnClickListener
     * show it and the WPUrlAnalyser cancel callback hides it. Null means no curtain is shown.
     */
    @JvmField
    var loadingCurtain: View? = null

    private var amazonFTLoginPromoHelper: AmazonFTLoginPromoHelper? = null

    /**
     * Decided once in init from the context's canShowInlineArticlePromo; when true,
     * getContentItemsFromArticle appends a promo row to the footer.
     */
    private var shouldAddAmazonFTLoginPromo = false

    /**
     * Makes sure the inline promo display is tracked only once for the life of this adapter,
     * however often it scrolls into view.
     */
    private var alreadyTrackedAmazonFTLoginPromoShown = false

    /**
     * Owning fragment; getContentItemsFromArticle dereferences it with !! when footer rows are
     * added, so it must be set before setArticle is called.
     */
    @JvmField
    var parentFragment: ArticleFragment? = null

    @JvmField
    var sectionTitle: String? = null

    /**
     * Fallback background and text colours for auto-bright rows (opaque white and opaque black as
     * ARGB ints), used when the article gives no colour or Utils.parseColor cannot read the one
     * given.
     */
    @JvmField
    var sectionColor = -0x1

    @JvmField
    var fontColor = -0x1000000

    /**
     * Progress events already sent for the current playback; cleared on ON_PLAY_STARTED so each
     * 25/50/75 mark is sent at most once per play.
     */
    private val eventsSent = HashSet<Events>(4)

    private var isArticleVisible = false

    @JvmField
    var isSingleNativeContent = false

    /**
     * The promo is only offered when the hosting context itself implements
     * AmazonFTLoginPromoHelper; with any other context the helper stays null and no promo row is
     * built.
     */
    init {
        if (context is AmazonFTLoginPromoHelper) {
            amazonFTLoginPromoHelper = context
            shouldAddAmazonFTLoginPromo = amazonFTLoginPromoHelper!!.canShowInlineArticlePromo()
        }
    }

    /**
     * Gives view holders outside this class access to the image loader, the video event callback
     * and the effective preview flag without handing them the whole adapter.
     */
    private val adapterHelper: AdapterHelper = object : AdapterHelper {
        override val animatedImageLoader: AnimatedImageLoader
            get() = RainbowApplication.getInstance().animatedImageLoader

        override val eventListener: EventListener?
            get() = getVideoEventListener()

        // Preview behaviour needs all three: the isPreview flag set, a device that Utils.isPhone
        // does not report as a phone, and more than one native content item.
        override val isPreview: Boolean
            get() = this@ArticleContentAdapter.isPreview && !Utils.isPhone(context) && !isSingleNativeContent
    }

    /**
     * Builds the text-to-speech script for the article. Each paragraph row becomes one utterance
     * per sentence, keyed by TextToSpeechUtterance.createSpanKey(row, start, end) so the matching
     * text can be highlighted later. Every other row is turned into a spoken description and
     * emitted as one utterance keyed by its row position as a string. Returns null when there are
     * no items yet.
     */
    val textToSpeechItems: ArrayList<TextToSpeechUtterance>?
        get() {
            // Null and empty lists both give null rather than an empty script.
            if (contentItems == null || contentItems!!.isEmpty()) {
                return null
            }
            // Non-text rows write into this buffer; it is flushed into an utterance and emptied at
            // the end of each such row.
            val utteranceList = ArrayList<TextToSpeechUtterance>()
            // build accessibility/content description info
            val stringBuilderForContentDescription = StringBuilder()
            for (item in contentItems!!) {
                // indexOf finds the first entry that equals item, so rows that compare equal all
                // get the first row's position as key. A leading image row is announced with the
                // article title before its caption.
                if (contentItems!!.indexOf(item) == 0 && item is MediaContentItem) {
                    val title = article!!.getTitle()
                    stringBuilderForContentDescription.append(title)
                }
                // Paragraph rows skip the description buffer entirely and are flushed by the
                // sentence loop instead; the flag also stops the shared flush at the end of the
                // loop.
                val isItemSpannedString = item is SpannableString
                if (isItemSpannedString) {
                    val spannedString = item as SpannableString
                    // The sentence's offset comes from the first indexOf match in the paragraph; a
                    // sentence repeated in one paragraph therefore gets the offsets of its first
                    // occurrence. For example, "Hi. Hi." yields two utterances both keyed 0..3.
                    val splitSpannedStringList = Utils.getSentences(spannedString)
                    for (i in splitSpannedStringList.indices) {
                        val spannedStringWithNoHyperLink = splitSpannedStringList[i]
                        val startIndex = spannedString.toString().indexOf(spannedStringWithNoHyperLink)
                        val endIndex = startIndex + spannedStringWithNoHyperLink.length
                        // Same key format as initializeTextToSpeechTextView builds for the
                        // on-screen view, so the reader and the view agree on which span to
                        // highlight.
                        val textToSpeechUtteranceId = TextToSpeechUtterance.createSpanKey(contentItems!!.indexOf(item), startIndex, endIndex)
                        val tts = splitSpannedStringList[i]
                        utteranceList.add(TextToSpeechUtterance(textToSpeechUtteranceId, tts))
                    }
                } else {
                    // Auto-bright blocks hold a small array of child items whose layout depends on
                    // the template number.
                    if (item is AutoBrightItem) {
                        val autoBrightItem = item as AutoBrightItem
                        val contentList: Array<Item>? = autoBrightItem.getContent()
                        val template = autoBrightItem.getTemplate()
                        when (template) {
                            // Templates 1, 2, 3 and 10 put the title first and an optional deck
                            // second; both are read in that order.
                            1, 2, 3, 10 -> if (contentList != null && contentList.size > 0 && contentList[0] is TitleItem) {
                                val titleString = (contentList[0] as TitleItem).getContent()
                                var descString: String? = null
                                if (contentList.size > 1 && contentList[1] is DeckItem) {
                                    val deckItem = contentList[1] as DeckItem
                                    descString = deckItem.getContent()
                                }
                                stringBuilderForContentDescription.append(titleString)
                                if (descString != null) {
                                    stringBuilderForContentDescription.append(" ").append(descString)
                                }
                            }

                            // Templates 4, 5 and 7 keep the title in the second slot, so at least
                            // two items are required; other templates add nothing.
                            4, 5, 7 -> if (contentList != null && contentList.size >= 2 && contentList[1] is TitleItem) {
                                val titleString = (contentList[1] as TitleItem).getContent()
                                stringBuilderForContentDescription.append(titleString)
                            }
                        }
                    } else if (item is EmbeddedParentGalleryViewHolder) {
                        // A gallery is announced as "Gallery " plus its title, and only when the
                        // title is not empty.
                        val title = item.galleryItem.getTitle()
                        if (!TextUtils.isEmpty(title)) {
                            stringBuilderForContentDescription.append("Gallery ").append(title)
                        }
                    } else if (item is InlinePlayableMediaContentItem) {
                        // Inline video rows read their caption from the VideoData attached to the
                        // row.
                        val video = item.videoItem
                        val videoCaption = video?.videoCaption
                        if (!TextUtils.isEmpty(videoCaption)) {
                            stringBuilderForContentDescription.append(String.format("Video caption "))
                                    .append(videoCaption)
                        }
                    } else if (item is InstagramContentItem) {
                        // Instagram rows carry either videoData or imageData depending on the
                        // item's content type, so the caption source follows the same check.
                        val instagramVideo = isInstagramVideo(item.instagramItem)
                        var instagramCaption: String? = null
                        if (item != null) {
                            instagramCaption = if (instagramVideo)
                                if (item.videoData != null) item.videoData!!.videoCaption.toString() else null
                            else
                                if (item.imageData != null) item.imageData!!.imageCaption else null
                        }

                        if (instagramCaption != null) {
                            stringBuilderForContentDescription.append(String.format("Instagram %s caption ", if (instagramVideo) "video" else "photo")).append(instagramCaption)
                        }
                    } else if (item is PlayableMediaContentItem && item !is TwitterContentItem) {
                        // Generic playable media other than tweets; tweets are matched further
                        // down because TwitterContentItem is also a PlayableMediaContentItem.
                        if (item.videoData != null && !TextUtils.isEmpty(item.videoData!!.videoCaption)) {
                            val videoCaption = item.videoData!!.videoCaption.toString()
                            stringBuilderForContentDescription.append("Video caption ").append(videoCaption)
                        }
                    } else if (item is TwitterContentItem) {
                        item.tweetItem.getContent()
                        // Every user-related part is skipped when the tweet has no user, so a
                        // tweet without one reads as "tweet  tweet reads ..." with no name or
                        // handle.
                        val tweetObject: Content? = item.tweetItem.getContent()
                        if (tweetObject != null) {
                            stringBuilderForContentDescription.append("tweet ")
                                    .append(if (tweetObject.getUser() == null) "" else "user ")
                                    .append(if (tweetObject.getUser() == null) "" else tweetObject.getUser().getName())
                                    .append(if (tweetObject.getUser() == null) "" else " twitter ID ")
                                    .append(if (tweetObject.getUser() == null) "" else tweetObject.getUser().getScreenName())
                                    .append(if (tweetObject.getText() == null) "" else " tweet reads ")
                                    // replace http links in the text so they are not read out
                                    .append(if (tweetObject.getText() == null) "" else tweetObject.getText().replace("[hH][Tt][Tt][Pp]:[^ ]*".toRegex(), "hyper-link "))
                        }
                    } else if (item is MediaContentItem) {
                        // Plain image rows are read from the image blurb, and only when it
                        // contains more than whitespace.
                        val genericImage = item.mediaItem
                        if (genericImage != null) {

                            val caption = genericImage!!.getBlurb()
                            if (caption != null && caption.trim { it <= ' ' }.length > 0) {
                                stringBuilderForContentDescription.append("Image caption ").append(caption)
                            }
                        }
                    } else if (item is TitleItem) {
                        val title = item.getContent()
                        stringBuilderForContentDescription.append(title)
                    } else if (item is BylineItem) {
                        val byline = item.getContent()
                        stringBuilderForContentDescription.append(byline)
                    } else if (item is TopDeckItem) {
                        val topDeck = item.getContent()
                        stringBuilderForContentDescription.append(topDeck)
                    } else if (item is PullQuoteItem) {
                        val pullQuote = item.itemData.getContent()
                        stringBuilderForContentDescription.append(pullQuote)
                    } else if (item is EmbeddedParentViewHolder) {
                        val embedParentItem = item as EmbeddedParentViewHolder?
                        if (embedParentItem != null) {
                            // Missing headline, deck or byline become empty strings, and the three
                            // are appended with no separators between them.
                            val headline = if (embedParentItem?.headline == null) "" else embedParentItem.headline
                            val deck = if (embedParentItem?.deck == null) "" else embedParentItem.deck
                            val byLine = if (embedParentItem?.byline == null) "" else embedParentItem.byline
                            stringBuilderForContentDescription.append("Embedded story ").append(headline)
                                    .append(deck).append(byLine)
                        }

                    } else if (item is AuthorInfoItem) {
                        val authorBrief = item.getBio()
                        stringBuilderForContentDescription.append("Author info ").append(authorBrief)
                    } else {
                        // Unknown row types still produce a single-space utterance, so the key
                        // sequence stays in step with row positions.
                        stringBuilderForContentDescription.append(" ")
                    }
                }
                val contentItemsLength = stringBuilderForContentDescription.length
                // The flush is skipped for paragraph rows since their sentences were already added
                // above.
                if (contentItemsLength > 0 && !isItemSpannedString) {
                    val textToSpeechUtterance = TextToSpeechUtterance(contentItems!!.indexOf(item).toString(), stringBuilderForContentDescription.toString())
                    utteranceList.add(textToSpeechUtterance)
                    stringBuilderForContentDescription.setLength(0)
                }
            }
            return utteranceList
        }

    override fun getCount(): Int {
        return count
    }

    /**
     * Night mode is re-read before the list rebinds, so every getView called during this refresh
     * resolves colours and styles for the current theme.
     */
    override fun notifyDataSetChanged() {
        themeHelper.nightModeEnabled = ThemeHelper.isNightModeEnabled(context)
        super.notifyDataSetChanged()
    }

    /**
     * Position of the "STORY_GAP" marker that separates header rows from the story, or -1 when the
     * list is not built yet or has no marker.
     */
    final override fun getHeaderBreakPosition(): Int {
        return if (contentItems == null) -1 else contentItems!!.indexOf("STORY_GAP")
    }

    /**
     * Maps a row to its view type; the numbers must stay in 0..31 because getViewTypeCount returns
     * 32, and getView's when block relies on these exact values. Order matters: subclasses such as
     * TwitterContentItem and InstagramContentItem are tested before PlayableMediaContentItem and
     * MediaContentItem.
     */
    override fun getItemViewType(i: Int): Int {
        val item = getItem(i)
        /* Tweets */
        if (item is TwitterContentItem) {
            return 5
        } else if (item is EmbeddedParentGalleryViewHolder) {
            return 8
            /* Instagram */
        } else if (item is InstagramContentItem) {
            // Instagram photos and videos need different layouts inflated inside the same frame,
            // hence two types.
            return if (item.videoData == null) 6 else 23
            /* Facebook */
        } else if (item is FacebookItem) {
            return 27
        } else if (item is InlinePlayableMediaContentItem) {
            return 9
        } else {
            /* Playable media items */
            if (item is PlayableMediaContentItem) {
                // A non-floating playable item reuses the full-width media layout; a floating one
                // uses the floating layout.
                if (getFloatType(i) == 0) {
                    return 4
                } else {
                    return 7
                }
            } else if (item is MediaContentItem) {
                // Live images get a dedicated type; otherwise the first row of the list, when it
                // is non-floating media, gets type 20 so getView can drop its top padding and set
                // the article title as its content description.
                val mediaContentItem = item as MediaContentItem?
                if (mediaContentItem!!.mediaItem != null && mediaContentItem.mediaItem!!.isLiveImage()) {
                    return 25
                } else if (getFloatType(i) == 0) {
                    /* First block item */
                    return if (i == 0) 20 else 2
                } else {
                    /* Floating items */
                    return 3
                }
                /* Regular block items */
            } else if (item is BylineItem) {
                return 11
            } else if (item is DeckItem) {
                return 12
            } else if (item is TopDeckItem) {
                return 17
            } else if (item is TitleItem) {
                return 10
            } else if (item === "STORY_GAP") {
                return 13
                /* Pullquote */
            } else if (item is PullQuoteItem) {
                return 14
            } else if (item is EmbeddedBackstoryViewHolder) {
                return 15
                /* Embedded stories */
            } else if (item is EmbeddedParentViewHolder) {
                val embeddedParentViewHolder = item as EmbeddedParentViewHolder?
                return if (embeddedParentViewHolder!!.imageURL != null) 16 else 19
            } else if (item is EmbeddedArticleDivider) {
                return 0
            } else if (item is AuthorInfoItem) {
                return 18
            } else if (item is AutoBrightItem) {
                return 21
            } else if (item is LiveBlogItem) {
                return 24
            } else if (item is Tagline) {
                return 26
            } else if (item is AmazonFTLoginPromoModel) {
                return 29
            } else if (item is CarouselHelper.Carousel) {
                return 28
            } else if (item is PodcastItem) {
                return 30
            } else if (item is InterstitialLinkItem) {
                return 31
            } else {
                // Anything left is a paragraph row. It becomes a flowable text row (1) only when
                // the row above floats, so that it can wrap around it; otherwise it is a plain
                // text row (22). For row 0, getFloatType(-1) sees no item and returns 0.
                return if (getFloatType(i - 1) == 0) 22 else 1
            }
        }
    }

    /**
     * Services the adapter lends to view holders; the anonymous implementation above forwards to
     * the application and to this adapter's own state.
     */
    interface AdapterHelper {

        /**
         * @return {AnimatedImageLoader} AnimatedImageLoader instance.
         */
        val animatedImageLoader: AnimatedImageLoader

        val eventListener: EventListener?

        val isPreview: Boolean
    }

    /**
     * Marker object for the tagline footer row; it carries no data and is matched only by type.
     */
    internal inner class Tagline

    /**
     * Marker appended after the children of an opened embedded article so a rule row separates
     * them from the parent story.
     */
    internal inner class EmbeddedArticleDivider

    /**
     * Pending text block in builder: where it starts, how many paragraphs were joined after a
     * float, and its subtype, which chooses the style when the block is closed.
     */
    protected inner class TextBlockInfo {
        var start: Int = 0
        var paragraphCount: Int = 0
        var type: String? = null
    }

    /**
     * Row for an inline video item; the paddings are in dp and are nullable so getView can tell
     * "not given" apart from zero.
     */
    protected inner class InlinePlayableMediaContentItem(
            internal var videoItem: VideoData?,
            var bottomPadding: Int?,
            var topPadding: Int?)

    /**
     * Row for a pull quote; the float string is converted once here into the int float type that
     * resolveFloatAndWidthInfo reads.
     */
    protected inner class PullQuoteItem(
            float: String?,
            val itemData: PullQuote) {

        var floatPosition: Int = 0

        init {
            this.floatPosition = UIUtils.floatPositionToIntValue(float)
        }
    }

    /**
     * Backstory variant of an embedded story; in addition to the parent fields it keeps fallback
     * text and image used when the story has no image or headline.
     */
    inner class EmbeddedBackstoryViewHolder(item: BackstoryItem) : EmbeddedParentViewHolder(item) {

        private var backupUrl: String? = null
        var backupText: String? = null
            internal set

        init {
            this.backupText = item.getBackupText()
            this.backupUrl = item.getBackupImage()

            // Blank or whitespace-only fallback values are normalised to null so getView only
            // needs null checks.
            if (this.backupText != null && this.backupText!!.trim { it <= ' ' }.isEmpty()) {
                this.backupText = null
            }
            if (this.backupUrl != null && this.backupUrl!!.trim { it <= ' ' }.isEmpty()) {
                this.backupUrl = null
            }
        }
    }

    /**
     * One inline player slot: the player view, the still image shown while idle, the GIF badge,
     * the video data and the list position used for autoplay windowing. The lateinit views are
     * assigned on the first click in setUpPlayableMediaView, and the pause and terminate loops
     * read them directly.
     */
    class WapoVideoViewHolder internal constructor() {
        lateinit var mVideoView: WapoVideoView
        lateinit var mImageView: NetworkAnimatedImageView
        lateinit var mGifImage: ImageView
        lateinit var mVideoData: VideoData
        var mPosition = 0
    }

    /**
     * Small pooled pair of float type and width factor. Instances come only from obtain, are
     * filled in place, and should be recycled once right after the values are read.
     */
    internal class FloatAndWidthInfo private constructor() {
        var floatType: Int = 0
        var widthFactor: Int = 0

        private fun init(floatType: Int, widthFactor: Int) {
            this.floatType = floatType
            this.widthFactor = widthFactor
        }

        /**
         * Returns this object to the shared pool; offer does nothing once the pool holds five, so
         * extra instances are simply left to the garbage collector. The object must not be read
         * after this call because obtain may hand it out again.
         */
        fun recycle() {
            queue.offer(this)
        }

        companion object {
            /**
             * Shared by all adapters through the companion object; the bounded queue caps how many
             * idle instances are kept.
             */
            private val queue: Queue<FloatAndWidthInfo> = ArrayBlockingQueue<FloatAndWidthInfo>(5)

            /**
             * Reuses a pooled instance when one is available, otherwise allocates one; either way
             * both fields are overwritten before it is returned.
             */
            fun obtain(floatType: Int, widthFactor: Int): FloatAndWidthInfo {
                var result = queue.poll()
                if (result == null) {
                    result = FloatAndWidthInfo()
                }
                result.init(floatType, widthFactor)
                return result
            }
        }
    }

    /**
     * Width limit the flowing list applies to a floating row; non-floating rows get -1, meaning no
     * limit. For example, with parentWidth 1080 and a padding of 32 px the usable width is 1016; a
     * plain floated image gets 1016 × 0.5 + 32 = 540, a vertical video 1016 × 0.4 + 32 = 438, and
     * a mug-width item 1016 × 0.25 + 32 = 286.
     */
    override fun getMaxWidth(position: Int, parentWidth: Int): Int {
        val contentItem = getItem(position)
        val floatAndWidthInfo = resolveFloatAndWidthInfo(contentItem, false)
        val info = floatAndWidthInfo.floatType
        val widthFactor = floatAndWidthInfo.widthFactor

        val imagePadding = context.resources
                .getDimensionPixelSize(R.dimen.article_content_padding)
        // Padding is taken off both sides before the fraction is applied and added back once
        // afterwards.
        val availableWidth = parentWidth - 2 * imagePadding

        // Limits vertical videos to 40% width, other elements to 50%
        var maxWidth = -1
        // Float types -1 and 1 are the two floating sides; a width factor of 2 with no placement
        // comes back here as -1 from resolveFloatAndWidthInfo.
        if (info == -1 || info == 1) {
            val factor: Float
            if (widthFactor == 0) {
                factor = if (contentItem is InlinePlayableMediaContentItem && contentItem.videoItem?.vertical == true)
                    0.40f
                else
                    0.50f
            } else {
                // Items with a width factor take a quarter of the width
                factor = 0.25f
            }
            maxWidth = (availableWidth * factor).toInt() + imagePadding
        }
        // The pooled info object is returned only after both values have been copied out.
        floatAndWidthInfo.recycle()
        return maxWidth
    }

    /**
     * Float type of the row at position, or 0 for positions outside the list since getItem then
     * returns null.
     */
    override fun getFloatType(position: Int): Int {
        val floatAndWidthInfo = resolveFloatAndWidthInfo(getItem(position), false)
        val floatType = floatAndWidthInfo.floatType
        floatAndWidthInfo.recycle()
        return floatType
    }

    /**
     * Decides whether an item floats and how wide it is. Only image rows, inline video rows and
     * pull quotes can float; everything else returns (0, 0). force_float is true while the list is
     * being built, so layout choices made then ignore device configuration. Width factor 1
     * (full-bleed) never floats; width factor 2 (mug) floats to its placement, or to -1 when it
     * has none, but only if width changes are allowed. Example: a mug image with placement 0 on an
     * ads-enabled build gives (-1, 2).
     */
    private fun resolveFloatAndWidthInfo(contentItem: Any?, force_float: Boolean): FloatAndWidthInfo {
        var info = 0
        // Pull quotes and ordinary media float only when forced or when the boolean resource
        // allows it.
        val canFloat = force_float || canFloatDefault
        // Null rows, such as positions past either end of the list, never float.
        if (contentItem == null) {
            return FloatAndWidthInfo.obtain(0, 0)
        }
        val isAticleMedia = contentItem is MediaContentItem
        val isVideoMedia = contentItem is InlinePlayableMediaContentItem
        if (!isAticleMedia && !isVideoMedia) {
            // Pull quotes keep their own placement and never carry a width factor.
            if (contentItem is PullQuoteItem) {
                val floatPosition = contentItem.floatPosition
                return FloatAndWidthInfo.obtain(if (canFloat) floatPosition else 0, 0)
            }
            return FloatAndWidthInfo.obtain(0, 0)
        }
        val placement: Int
        var widthFactor: Int

        // Image rows and inline video rows store placement and width under different fields; video
        // rows fall back to 0 for both when the video data is missing.
        if (isAticleMedia) {
            val mediaContentItem = contentItem as MediaContentItem
            placement = mediaContentItem.floatPosition
            widthFactor = mediaContentItem.widthFactor
        } else if (isVideoMedia) {
            val inlinePlayableMediaContentItem = contentItem as InlinePlayableMediaContentItem
            placement = inlinePlayableMediaContentItem.videoItem?.placement ?: 0
            widthFactor = inlinePlayableMediaContentItem.videoItem?.widthFactor ?: 0
        } else {
            widthFactor = 0
            placement = 0
        }
        // Only allow items to alter their width if allowed by force_float or configuration
        val canChangeWidth = force_float || context.resources.getBoolean(R.bool.ads_enabled)
        // When width changes are not allowed, a mug item is reset to default width and does not
        // float. The branch that follows lets a full-bleed item take its placement only when that
        // placement is 0, so it stays inline; default-width items take their placement whenever
        // floating is allowed.
        if (widthFactor == 2) {
            if (!canChangeWidth) {
                widthFactor = 0
            } else if (placement == 0) {
                info = -1
            } else {
                info = placement
            }
        } else if (if (widthFactor == 1) placement == 0 else canFloat) {
            info = placement
        }

        // Callers must recycle the returned object.
        return FloatAndWidthInfo.obtain(info, widthFactor)
    }

    /**
     * Returns null for any position outside 0 until the list size, including when no article is
     * set, and callers rely on that instead of bounds checks.
     */
    override fun getItem(position: Int): Any? {
        if (contentItems != null && contentItems!!.size > position && position >= 0) {
            return contentItems!![position]
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        return getItemId(getItem(position))
    }

    /**
     * Looks the item up by equality in idMap; -1 means the item was never registered by
     * populateItemIds.
     */
    internal fun getItemId(item: Any?): Long {
        synchronized(idMap) {
            return if (idMap.containsKey(item)) {
                idMap[item]!!
            } else -1L
        }
    }

    /**
     * Gives a plain text row (view type 22) its text-to-speech sentence keys and restores the
     * highlight when the utterance being read is in this row. Keys are built with the same
     * createSpanKey format as textToSpeechItems so both sides match.
     */
    private fun initializeTextToSpeechTextView(view: View, position: Int) {
        if (view is TextToSpeechTextView) {
            val data = getItem(position)
            if (data is SpannableString) {
                // Add utterances for text to speech
                val ttsTextView = view as TextToSpeechTextView
                val s = data as SpannableString
                // Sentences are located with indexOf on the full text, so a repeated sentence maps
                // to its first occurrence.
                val sentences = Utils.getSentences(s)
                val spanUT = arrayOfNulls<String>(sentences.size)
                for (j in sentences.indices) {
                    val sentence = sentences[j]
                    // A sentence that cannot be found leaves a null slot in the array, which keeps
                    // the array indices aligned with the sentence list.
                    val begin = s.toString().indexOf(sentence)
                    // This should never occur if we're constructing the sentences properly
                    if (begin != -1 && sentence.length > 0) {
                        val bsSpanUT = TextToSpeechUtterance.createSpanKey(position, begin, begin + sentence.length)
                        spanUT[j] = bsSpanUT
                    } else {
                        Log.d(TextToSpeechFlowableTextView::class.java.simpleName, String.format("addUtterances: error begin span is < 0 %s", sentence))
                    }
                }
                ttsTextView.utterances = spanUT

                // Set highlighted utterance if appropriate
                val index = Utils.parsePosition(currentUtteranceKey, -1)
                if (index == position) {
                    ttsTextView.setHighlightSpan(null, currentUtteranceKey, themeHelper.resolveResource(2131099692), themeHelper.resolveResource(2131100046))
                }
            } else {
                val positionStr = if (data != null) data.toString() else ""
                Log.e(TAG, String.format("text-to-speech: bad position(%d) non-spannable(%s) where spannable expected", position, positionStr))
            }
        }
    }

    /**
     * View-holder tag shared by the title, deck, byline and author rows; each layout fills only
     * the fields it has, and getView reads them back from convertView.tag on reuse.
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
     * Empty placeholder returned when binding a row fails; getView never reuses one, so a later
     * bind gets a real view.
     */
    internal class CrashView(context: Context) : View(context)

    /**
     * Binds one row. The view type chooses a layout, and convertView is reused only when it is of
     * the right class or carries the right tag. Any exception thrown while binding is logged to
     * Crashlytics together with the article URL and the position, and the row is replaced by an
     * empty CrashView instead of crashing the list. Afterwards side padding comes from the float
     * info and the embedded-content background is applied.
     */
    override fun getView(position: Int, convertViewIN: View?, parent: ViewGroup): View {
        var convertView = convertViewIN
        var view: View? = null
        /**
         * A CrashView from an earlier failure is dropped so this type's real layout is inflated
         * again.
         */
        if (convertView != null && convertView is CrashView) {
            convertView = null
        }
        // Gallery, auto-bright and carousel rows keep their own padding.
        var adjustTopAndBottomPaddingForView = true
        /**
         * Set by auto-bright rows so configureEmbeddedContentViews does not overwrite their own
         * background.
         */
        var hasCustomBackground = false
        try {
            // getItemViewType is called again here instead of trusting the recycler's type, so the
            // branch always follows the current item.
            val type = getItemViewType(position)
            when (type) {
                // Divider row placed after an embedded article's children; the rule's colour,
                // thickness and padding are set only when it is first inflated.
                0 -> {
                    if (convertView == null) {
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

                // Flowable text row. The text-to-speech subclass is chosen only when the
                // controller is enabled, and only that subclass gets utterances and the highlight.
                1 -> {
                    view = getFlowableTextView(
                        position,
                        convertView,
                        RainbowApplication.getInstance().textToSpeechController.enabled()
                    )
                    // Only reached when the controller was enabled when the view was created; a
                    // non-spannable item here is logged rather than thrown.
                    if (view is TextToSpeechFlowableTextView) {
                        val item = getItem(position)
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

                // Types 2 and 3 share getMediaView and differ only in layout: full-width versus
                // floating.
                2 -> view = getMediaView(position, convertView, 2131493006)

                3 -> view = getMediaView(position, convertView, 2131493017)

                // Types 4 and 7 are playable media in the same full-width and floating layouts.
                4 -> view = getPlayableMediaView(position, convertView, 2131493006)

                5 -> view = getInlineTweetView(position, convertView, 2131493031)

                // Instagram photo row: the ViewStub is filled with the image layout only on first
                // inflation, and the holder is kept in the tag so later binds skip the
                // findViewById calls.
                6 -> {
                    val rainbowInstImageItem = getItem(position) as? InstagramContentItem
                    val instagramImageHolder: InstagramImageHolder?
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493028, null)
                        val stub = convertView.findViewById<ViewStub>(R.id.article_media_stub)!!
                        stub.setInflatedId(R.id.article_media_image)
                        stub.setLayoutResource(2131493027)
                        stub.inflate()
                        instagramImageHolder = InstagramImageHolder(convertView)
                        convertView.tag = instagramImageHolder
                    } else {
                        // A recycled view of this type is expected to carry an
                        // InstagramImageHolder; if it does not, view stays null and the CrashView
                        // fallback is used.
                        instagramImageHolder = convertView.tag as InstagramImageHolder?
                    }
                    if (rainbowInstImageItem == null) {
                        view = convertView
                    } else if (instagramImageHolder != null) {
                        // Captions built while the list was made take priority; otherwise the
                        // media item's HTML caption is converted.
                        val imageData = rainbowInstImageItem.imageData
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

                // Gallery preview row, the bar after up to three preview images that opens or
                // closes the rest of the gallery.
                8 -> {
                    val galleryItemHolder = getItem(position) as? EmbeddedParentGalleryViewHolder
                    val galleryView: EmbeddedGalleryView = if (convertView is EmbeddedGalleryView) {
                        convertView
                    } else {
                        layoutInflater.inflate(2131493007, parent, false) as EmbeddedGalleryView
                    }
                    // The open button and its listener are cleared first so a recycled view never
                    // keeps the previous gallery's state or click target.
                    galleryView.resetDimens(galleryView.context.resources)
                    galleryView.setOpenCloseButton(false)
                    galleryView.setOpenClickListener(null)
                    // Only an ExpandingFlowableListView can animate the inserted images, so the
                    // open listener is attached only there; the position is stored for the
                    // scroll-to logic used when the gallery closes.
                    if (parent is ExpandingFlowableListView) {
                        val galleryHolder = getItem(position) as EmbeddedParentGalleryViewHolder
                        galleryHolder.position = position
                        val listView = parent
                        // The count shown is the number of images beyond the three already
                        // previewed; for example a gallery of 10 images reports 7.
                        galleryView.setEmbeddedGalleryChildrenCount(galleryHolder.galleryItem.images.size - 3)
                        // A click loads the gallery into the list, or collapses it when open.
                        galleryView.setOpenClickListener(EmbeddedGalleryClickListener(this, galleryHolder, listView, galleryView))
                    }
                    // The button reflects the holder's open flag so a recycled row shows the right
                    // open or closed state.
                    galleryView.setOpenCloseButton(galleryItemHolder != null && galleryItemHolder.isOpen)
                    view = galleryView
                    adjustTopAndBottomPaddingForView = false
                }

                // Inline video row, bound by one of two paths. The older path uses
                // RainbowVideoView with a WapoVideoView player; the newer path uses
                // InlinePlayableMediaHolder and the application's video manager.
                9 -> {
                    val mediaItem = getItem(position) as InlinePlayableMediaContentItem?
                    val mediaVideo = mediaItem?.videoItem
                    // The older path is used when the feature config disables it, when the row or
                    // its video is missing, for animated videos and below API 16.
                    if (!RainbowApplication.getInstance().config.isPostTvEnabled
                        || mediaItem == null
                        || mediaVideo == null
                        || mediaVideo.animated
                        || Build.VERSION.SDK_INT < 16
                    ) {
                        // Only a RainbowVideoView convertView is set up; with other view classes
                        // the row is returned without video binding.
                        val item1 = getItem(position) as InlinePlayableMediaContentItem?
                        if (convertView == null) {
                            convertView = layoutInflater.inflate(2131493011, parent, false)
                        }
                        val videoData = item1?.videoItem
                        if (item1 != null && videoData != null && videoData.videoUrl != null) {
                            // Explicit paddings are in dp and are scaled by density; for example
                            // 12 dp at density 2.625 becomes 31 px after truncation. Missing
                            // values fall back to the default dimensions.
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
                            // setUpPlayableMediaView handles aspect ratio, still image and
                            // click-to-play, and then caption and padding are applied on top.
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
                        // Newer path, where the application's video manager drives playback.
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
                            // A new holder is created on every bind and stored in the row's tag at
                            // the end.
                            val holder = InlinePlayableMediaHolder(rowView)

                            // preview image and caption for the video
                            val holderContext = holder.itemView.context
                            val resources = holderContext.resources
                            // This padding is overwritten further down with the row's explicit or
                            // default padding, once the container height is set.
                            holder.itemView.setPadding(
                                holder.itemView.paddingLeft,
                                resources.getDimensionPixelSize(2131165314),
                                holder.itemView.paddingRight,
                                resources.getDimensionPixelSize(2131165313)
                            )
                            // The image view is reset before loading so a recycled row does not
                            // keep the previous video's size or listener.
                            holder.imageView.setSizeDirty()
                            holder.imageView.setImageLoadListener(null)
                            // Without a preview width the image may grow to any width; without
                            // both preview dimensions the expected aspect ratio is left
                            // unconstrained with Float.MAX_VALUE.
                            holder.imageView.setMaxWidth(
                                if (videoData.previewWidth > 0) videoData.previewWidth else Int.MAX_VALUE
                            )
                            // With both dimensions, the ratio is width over height, for example
                            // 1280 × 720 gives about 1.78.
                            if (videoData.previewWidth > 0 && videoData.previewHeight > 0) {
                                holder.imageView.setExpectedAspectRatio(
                                    videoData.previewWidth.toFloat() / videoData.previewHeight
                                )
                            } else {
                                holder.imageView.setExpectedAspectRatio(Float.MAX_VALUE)
                            }
                            holder.imageView.setImageUrl(videoData.videoImage, adapterHelper.animatedImageLoader)
                            // Tapping the still image starts playback through the holder, using
                            // the adapter's helper for the event listener and preview flag.
                            holder.imageView.setOnClickListener { holder.playVideo(videoData, adapterHelper) }
                            holder.imageView.visibility = View.VISIBLE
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
                            // Only an application implementing PostTvApplication provides the
                            // video manager; autoplay videos start at once, others are only
                            // prepared for display.
                            val applicationContext = holderContext.applicationContext
                            // The application must implement PostTvApplication, or the holder
                            // neither plays nor displays the video.
                            if (applicationContext is PostTvApplication) {
                                if (videoData.autoPlay) {
                                    holder.playVideo(videoData, adapterHelper)
                                } else {
                                    holder.displayVideo(videoData, applicationContext.videoManager)
                                }
                            }

                            // the video container takes 30% of the screen's longer side in portrait
                            val metrics = DisplayMetrics()
                            // The height is only adjusted when the row's context is an
                            // AppCompatActivity, because the display metrics come from its window
                            // manager.
                            val itemContext = holder.itemView.context
                            if (itemContext is AppCompatActivity) {
                                itemContext.windowManager.defaultDisplay.getMetrics(metrics)
                                val layoutParams = holder.mVideoContainer.layoutParams
                                if (layoutParams != null) {
                                    // In portrait the screen height is used and in landscape the
                                    // width, so the container is 30% of the longer side either
                                    // way; on a 1080 × 1920 portrait screen that is 576 px.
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

                // Headline row, whose style and bottom padding depend on the title size value.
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
                    val titleView = tag!!.titleView
                    // Missing titles default to size 130. Sizes 240 and up use the largest style,
                    // 170 to 239 the next, 130 to 169 the default and anything smaller the
                    // smallest. Each band has two styles, picked when currentOrientation is 1 or
                    // not.
                    val size = titleItem?.size ?: 130
                    val orientation = parentFragment?.currentOrientation ?: 0
                    val titleStyle: Int
                    val bottomPadding: Int
                    // For example, size 200 falls in the 170 band and uses the second largest
                    // style and its padding.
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
                    // Title content is HTML; a missing title still gets an empty string so the
                    // style span has a valid range.
                    val content = titleItem?.content
                    val string = SpannableString(if (content != null) Html.fromHtml(content) else "")
                    string.setSpan(
                        TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, titleStyle),
                        0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    titleView!!.text = string
                    // Only a headline in the very first row gets extra top padding.
                    val topPadding = if (position == 0) context.resources.getDimensionPixelSize(2131165358) else 0
                    convertView.setPadding(convertView.paddingLeft, topPadding, convertView.paddingRight, bottomPadding)
                }

                11 -> view = getByLineView(position, convertView, parent)

                // Deck row; on reuse the tag is read back, and a missing deck item leaves the
                // previous text in place.
                12 -> {
                    val tag: ViewLinkTag?
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493002, parent, false)
                        tag = ViewLinkTag()
                        convertView.tag = tag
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

                // Spacer row for the "STORY_GAP" marker; it is a bare View whose minimum height is
                // set only at creation.
                13 -> {
                    if (convertView == null) {
                        convertView = View(context)
                        convertView.minimumHeight = context.resources.getDimensionPixelSize(2131165311)
                    }
                    view = convertView
                }

                // Pull quote row; the attribution line is shown only when it has non-whitespace
                // text and is hidden otherwise, so recycled rows never keep an old attribution.
                14 -> {
                    val pullQuoteItem = getItem(position) as? PullQuoteItem
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131492933, parent, false)
                    }
                    val quoteTextView = convertView!!.findViewById<TextView>(R.id.pull_quote_text)!!
                    val captionTextView = convertView.findViewById<TextView>(R.id.pull_quote_caption_text)!!
                    val quoteStyle = themeHelper.resolveResource(2131886746)
                    val captionStyle = themeHelper.resolveResource(2131886744)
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
                    // Whitespace-only attributions count as empty.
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

                // Backstory row. Phones get a compact card whose read and share buttons open a
                // separate activity; other devices get the expandable card opened from the
                // adapter.
                15 -> if (Utils.isPhone(context)) {
                    val backstoryHolder = getItem(position) as? EmbeddedBackstoryViewHolder
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493005, parent, false)
                    }
                    // Read and share listeners are wired on every bind, for this position's holder.
                    setupEmbeddedPhoneListener(
                        R.id.read_button,
                        R.id.share_button,
                        convertView!!,
                        getItem(position) as EmbeddedBackstoryViewHolder,
                        true
                    )
                    val headlineContainer = convertView!!.findViewById<LinearLayout>(R.id.headline_container)!!
                    val headlineTextView = convertView.findViewById<TextView>(R.id.headline_text)!!
                    convertView.findViewById<TextView>(R.id.backstory_label)!!.visibility = View.VISIBLE
                    val mediaSlot = convertView.findViewById<View>(R.id.article_media_slot)!!
                    val mediaImageView = convertView.findViewById<NetworkAnimatedImageView>(R.id.article_media_image)!!
                    val imageURL = backstoryHolder?.imageURL
                    val headline = backstoryHolder?.headline
                    val backupText = backstoryHolder?.backupText
                    // Without an image the fallback text fills the whole width; with one, the
                    // headline and image split the row 60/40.
                    if (imageURL == null) {
                        mediaSlot.visibility = View.GONE
                        headlineTextView.text = backupText
                        headlineTextView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        // The image view is reset before loading, so a recycled card does not keep
                        // the previous image size or listener.
                        mediaImageView.setSizeDirty()
                        mediaImageView.setMaxWidth(Int.MAX_VALUE)
                        mediaImageView.setExpectedAspectRatio(Float.MAX_VALUE)
                        mediaImageView.setImageLoadListener(null)
                        mediaImageView.setImageUrl(imageURL, RainbowApplication.getInstance().animatedImageLoader)
                        mediaSlot.visibility = View.VISIBLE
                        // The headline wins over the fallback text, and an empty string is shown
                        // when both are missing.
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
                    // Non-phone card: the open button's listener is replaced on every bind, so it
                    // always targets the holder at this position.
                    val backstoryHolder = getItem(position) as? EmbeddedBackstoryViewHolder
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493000, parent, false)
                    }
                    val openHolder = getItem(position) as EmbeddedBackstoryViewHolder
                    val openButton = convertView!!.findViewById<View>(R.id.backstory_open_btn)
                    if (openButton != null) {
                        // The button is optional in this layout; without it the card cannot be
                        // opened from here.
                        openButton.setOnClickListener(EmbeddedBackstoryClickListener(this, openHolder))
                    }
                    val mediaSlot = convertView!!.findViewById<View>(R.id.article_media_slot)!!
                    val mediaImageView = convertView.findViewById<NetworkAnimatedImageView>(R.id.article_media_image)!!
                    val imageURL = backstoryHolder?.imageURL
                    val headline = backstoryHolder?.headline
                    // Without an image the fallback text is styled and shown in its own view
                    // instead of the headline.
                    if (imageURL == null) {
                        mediaSlot.visibility = View.GONE
                        val backupTextView = convertView.findViewById<TextView>(R.id.backstory_backup_text)!!
                        val backupStyle = themeHelper.resolveResource(2131886722)
                        val string = SpannableString(if (backstoryHolder != null) backstoryHolder.backupText else "")
                        string.setSpan(
                            TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, backupStyle),
                            0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        backupTextView.text = string
                    } else {
                        // The backstory holder is known to be non-null here because its image URL
                        // was read from it.
                        mediaImageView.setSizeDirty()
                        val imageWidth = backstoryHolder!!.imageWidth?.toFloat() ?: 0f
                        val imageHeight = backstoryHolder.imageHeight?.toFloat() ?: 0f
                        // An upscaled image is stretched to the parent's inner width with its
                        // height kept in proportion; other images keep their natural size.
                        if (backstoryHolder.upscale && imageWidth > 0f && imageHeight > 0f) {
                            val layoutParams = mediaImageView.layoutParams
                            // Uses the parent's measured width, so before the parent's first
                            // measure pass this is 0 minus padding.
                            val availableWidth = parent.measuredWidth - parent.paddingRight - parent.paddingLeft
                            layoutParams.width = availableWidth
                            // Height scales with the width; for example an 800 × 600 image in a
                            // 1000 px column becomes 1000 × 750.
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
                        val headlineTextView = convertView.findViewById<TextView>(R.id.headline_text)!!
                        headlineTextView.setTextAppearance(context, themeHelper.resolveResource(2131886720))
                        headlineTextView.text = string
                    }
                    view = convertView
                }

                // Embedded story row with or without an image. Non-phone devices get the
                // expandable EmbeddedArticleView; phones get a compact card that opens the story
                // in its own activity.
                16, 19 -> if (!Utils.isPhone(context)) {
                    convertView = getEmbeddedView(position, convertView, parent)
                    view = convertView
                } else {
                    val viewHolder = getItem(position) as? EmbeddedParentViewHolder
                    // The phone card is inflated on every bind and convertView is never reused, so
                    // no state can carry over between stories.
                    val containerLayout = layoutInflater.inflate(2131493005, parent, false)

                    // The position is stored only for the expanding list, which uses it to scroll
                    // back when content closes.
                    if (parent is ExpandingFlowableListView) {
                        (getItem(position) as EmbeddedParentViewHolder).position = position
                    }

                    // configure the read/share buttons.
                    setupEmbeddedPhoneListener(
                        R.id.read_button,
                        R.id.share_button,
                        containerLayout,
                        getItem(position) as EmbeddedParentViewHolder,
                        false
                    )

                    val headlineLinearLayout = containerLayout.findViewById<LinearLayout>(R.id.headline_container)!!

                    // blurb/description/lede
                    val blurb = viewHolder?.deck
                    val blurbTextView = containerLayout.findViewById<TextView>(R.id.blurb_text)!!
                    val headlineTextView = containerLayout.findViewById<TextView>(R.id.headline_text)!!
                    val bylineTextView = containerLayout.findViewById<TextView>(R.id.byline_text)!!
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
                    // The date comes from the host article, not the embedded story.
                    val timestamp = article?.published
                    // Phones always show the date; other devices only when the article sets
                    // isShowdisplaydate.
                    val hasDate = timestamp != null && (Utils.isPhone(context) || article!!.isShowdisplaydate)
                    if (byline != null || hasDate) {
                        val bylineBuilder = SpannableStringBuilder()
                        if (byline != null) {
                            // The byline is upper-cased; when both are present the date follows it
                            // after " | ".
                            bylineBuilder.append(byline.uppercase())
                        }
                        if (timestamp != null && hasDate) {
                            if (bylineBuilder.length > 0) {
                                bylineBuilder.append(" | ")
                            }
                            // publishedDateFormatter picks the pattern, and the result is
                            // upper-cased to match the byline.
                            var dateStr: String = publishedDateFormatter.format(timestamp)
                            dateStr = dateStr.uppercase()
                            bylineBuilder.append(dateStr)
                        }
                        bylineTextView.text = bylineBuilder
                        bylineTextView.setVisibility(View.VISIBLE)
                    } else {
                        bylineTextView.text = null
                    }

                    // image beside the headline, 40% of the row when present
                    val imageURL = viewHolder?.imageURL
                    val mediaSlot = containerLayout.findViewById<View>(R.id.article_media_slot)!!
                    val mediaImageView = containerLayout.findViewById<NetworkAnimatedImageView>(R.id.article_media_image)!!
                    // With an image, the headline and image split the row 60/40 by layout weight.
                    if (imageURL != null) {
                        mediaImageView.setImageUrl(imageURL, RainbowApplication.getInstance().animatedImageLoader)
                        val imageWidth = viewHolder!!.imageWidth
                        val imageHeight = viewHolder.imageHeight
                        // Both dimensions must be positive before they are used for width and
                        // aspect ratio, which also prevents division by zero.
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
                        // Upscaled images take 40% of the parent's inner width with height in
                        // proportion; for example a 1000 px inner width gives a 400 px wide view,
                        // and an 800 × 600 image then gets 300 px of height.
                        if (hasImageSize && viewHolder.upscale) {
                            val layoutParams = mediaImageView.layoutParams
                            // Uses the parent's measured width, which is 0 before its first
                            // measure pass.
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
                        // Without an image both the slot and the image are hidden and the headline
                        // spans the full width.
                        mediaSlot.visibility = View.GONE
                        mediaImageView.visibility = View.GONE
                        headlineTextView.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }

                    view = containerLayout
                }

                // Top deck row: same layout as the deck, but both rules are hidden on every bind.
                // When the tag is missing nothing is assigned to view, so the CrashView fallback
                // is used.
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

                // First-row media: bound like type 2 but with no top padding, and the article
                // title serves as its accessibility description.
                20 -> {
                    convertView = getMediaView(position, convertView, 2131493006)!!
                    // An empty string rather than null is set when the article is missing.
                    convertView.contentDescription = article?.title ?: ""
                    convertView.setPadding(
                        convertView.paddingLeft,
                        0,
                        convertView.paddingRight,
                        convertView.paddingBottom
                    )
                    view = convertView
                }

                // Auto-bright block: a full custom view is created on every bind, so convertView
                // is not reused.
                21 -> {
                    val autoBrightItem = getItem(position) as? AutoBrightItem
                    // Colours come from the article when it has parseable ones, otherwise from
                    // sectionColor and fontColor.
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
                    val template = autoBrightItem?.template ?: -1
                    // create returns null for templates it does not handle, and createDefault then
                    // builds a generic block with the section title.
                    var autoBrightView: AutoBrightView? =
                        AutoBrightView.create(context, content, backgroundColor, textColor, template)
                    if (autoBrightView == null) {
                        autoBrightView = AutoBrightView.createDefault(
                            context, content, backgroundColor, textColor, sectionTitle
                        )
                    } else if (autoBrightView is OverlayView) {
                        // Overlay views start with the overlay off; a tap shows it through
                        // DoubleTapOverlayListener, and tapping the overlay opens the image
                        // through ThumbnailClickListener. The image URL is only known for
                        // ScaledImageAutoBrightView and is null otherwise.
                        val imageUrl = (autoBrightView as? ScaledImageAutoBrightView)?.imageUrl
                        val overlay: OverlayView = autoBrightView
                        overlay.enableOverlay(false)
                        overlay.overlayView.setOnClickListener(ThumbnailClickListener(this, imageUrl))
                        autoBrightView.setOnClickListener(DoubleTapOverlayListener(overlay))
                    }
                    // Stored so configureEmbeddedContentViews keeps the block's own background.
                    hasCustomBackground = autoBrightView?.hasCustomBackground() ?: false
                    view = autoBrightView
                    adjustTopAndBottomPaddingForView = false
                }

                // Plain paragraph row that does not flow around a float. When text-to-speech is
                // on, article!! requires an article to be set.
                22 -> {
                    if (PrefUtils.isTextToSpeechEnabled(context)) {
                        RainbowApplication.getInstance().textToSpeechController
                            .isCurrentArticle(article!!.contentUrl)
                    }

                    val headerDeck: TextView
                    // Any recycled TextView is reused; a new one is created as
                    // TextToSpeechTextView with the body line spacing multiplier read from
                    // resources.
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
                        val postText = SpannableStringBuilder(deckText)

                        // URL spans inside the paragraph are swapped for ClickableSpans that route
                        // through WPUrlAnalyser.
                        val urlSpans = postText.getSpans(
                            0, deckText.length, URLSpan::class.java
                        )
                        if (urlSpans != null) {
                            for (span in urlSpans) {
                                makeLinkClickable(postText, span)
                            }
                        }

                        headerDeck.text = postText
                        // Links react to taps without starting text selection; the touch listener
                        // returns false so touches still reach the movement method.
                        headerDeck.movementMethod = LinkMovementNoSelection.getInstance()
                        headerDeck.setOnTouchListener { _, _ -> false }
                    }
                    // set up text to speech on deck
                    this.initializeTextToSpeechTextView(convertView, position)

                    view = convertView
                }

                // Instagram video row: same frame as the photo row with the video layout in the
                // stub.
                23 -> {
                    val rainbowInstvidItem = getItem(position) as? InstagramContentItem
                    val instagramVideoHolder: InstagramVideoHolder?
                    if (convertView == null) {
                        // Same frame as the image row, but the stub is filled with the video
                        // layout, which the adapter sets up as an inline video.
                        convertView = layoutInflater.inflate(2131493028, null)
                        val stub = convertView.findViewById<ViewStub>(R.id.article_media_stub)!!
                        stub.setInflatedId(R.id.video_media_slot)
                        stub.setLayoutResource(2131493029)
                        stub.inflate()

                        // The holder gets a VideoViewSetup bound to this adapter so it can reach
                        // the adapter's video helpers.
                        instagramVideoHolder = InstagramVideoHolder(VideoViewSetup(this), convertView)
                        convertView.tag = instagramVideoHolder
                    } else {
                        instagramVideoHolder = convertView.tag as InstagramVideoHolder?
                    }
                    if (rainbowInstvidItem == null) {
                        view = convertView
                    } else if (instagramVideoHolder != null) {
                        instagramVideoHolder.bindHolder(rainbowInstvidItem, position, themeHelper)
                        view = convertView
                    }
                }

                // Live blog row. Nothing is bound when the item has no primetimeURL, which leaves
                // view null and shows the CrashView fallback.
                24 -> {
                    val liveBlogItemcontent = getItem(position) as? LiveBlogItem
                    if (liveBlogItemcontent != null && !TextUtils.isEmpty(liveBlogItemcontent.primetimeURL)) {
                        // A recycled view carries its LiveBlogHolder in the tag; it is unbound
                        // first so its timer and data are released.
                        val liveBlogHolder = convertView?.tag as? LiveBlogHolder
                        if (convertView != null && liveBlogHolder != null) {
                            // The tag is cleared straight away; it is restored below only when the
                            // view is actually reused.
                            liveBlogHolder.unbind()
                            convertView.tag = null
                            val orientation = parentFragment?.currentOrientation ?: 0
                            // The layout depends on orientation, so a holder built for another
                            // orientation is dropped and a new view is inflated.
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
                        // No reusable view: a fresh layout and holder are built for the current
                        // orientation.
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

                // Tagline footer; only its night mode is refreshed on each bind.
                26 -> {
                    if (convertView !is TaglineView) {
                        convertView = layoutInflater.inflate(2131492939, parent, false)
                    }
                    (convertView as TaglineView).setNightMode(themeHelper.isNightModeEnabled)
                    view = convertView
                }

                // Embedded social image row, drawn in the inline media layout. A recycled view
                // that is not an InlineMediaView yields no view and the CrashView fallback.
                27 -> {
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(2131493006, null)
                    }
                    val inlineMediaView = convertView as? InlineMediaView
                    if (inlineMediaView != null) {
                        // Content is reset first so a recycled row never shows the previous image
                        // or caption.
                        inlineMediaView.resetContent()

                        inlineMediaView.setOnClickListener(null)
                        //Render facebook full image
                        val facebookItem = getItem(position) as FacebookItem?
                        if (facebookItem == null) {
                            inlineMediaView.visibility = View.GONE
                        } else {
                            // A missing image URL is treated as an empty string, which hides the
                            // image below.
                            var url: String? = ""
                            if (facebookItem.imageURL != null) {
                                url = facebookItem.imageURL
                            }
                            val caption =
                                getCaption(facebookItem.imageCaption, null)

                            // If a hyperlink exists, we will assume it is an ad image.
                            val hasHyperlink = !TextUtils.isEmpty(facebookItem.hyperLink)

                            // Upscaling is only ever switched on here; this bind does not switch
                            // it off again.
                            if (facebookItem.isUpscale) {
                                inlineMediaView.setUpScale(true)
                            }

                            // Passing false here appears to govern how the image is cleared when
                            // the view leaves the window; it is set before the new URL is loaded.
                            inlineMediaView.clearImageByDetachFromWindow(false)

                            if (url != null && !url.trim { it <= ' ' }.isEmpty()) {
                                inlineMediaView.resetContent()

                                // set reserved space if the size has been provided.
                                val width = facebookItem.imageWidth
                                val height = facebookItem.imageHeight
                                val finalWidth = width?.toInt() ?: -1
                                val finalHeight = height?.toInt() ?: -1
                                // Space is reserved only when a positive width and a height of at
                                // least 0 are given, so the layout does not jump when the image
                                // arrives.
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

                            // Explicit paddings are dp values that are truncated to whole dp
                            // before scaling, so 12.7 dp at density 2 becomes 24 px; otherwise the
                            // default dimensions apply.
                            val topPadding: Int
                            if (facebookItem.topPadding != null) {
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

                            // Tapping the overlay opens the image itself; tapping the row follows
                            // the hyperlink only when the item has one.
                            inlineMediaView.overlayView.setOnClickListener(
                                ThumbnailClickListener(this, url)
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

                // Carousel footer. It depends on parentFragment, which must be set by now because
                // of the !! below.
                28 -> {
                    // A recycled carousel is kept; any other recycled view is replaced by the
                    // carousel layout.
                    if (convertView !is CarouselView) {
                        convertView = layoutInflater.inflate(2131492931, parent, false)
                    }
                    val carouselView = convertView!!.findViewById<CarouselView>(R.id.carousel_view)!!
                    val fragment = parentFragment!!
                    // Only tablets hand the carousel view to the fragment.
                    if (fragment.isTablet()) {
                        fragment.carouselView = carouselView
                    }
                    // The refresh callback calls notifyDataSetChanged so the carousel row is
                    // rebound once its articles arrive.
                    carouselView.initLayout(
                        fragment.carouselRequestListener,
                        fragment,
                        themeHelper.isNightModeEnabled,
                        { notifyDataSetChanged() }
                    )
                    // When the fragment has no carousel articles the carousel is hidden.
                    if (fragment.getCarouselArticles(carouselView.carouselItemsFetchListener)) {
                        if (fragment.isTablet()) {
                            carouselView.visibility = if (fragment.isCarouselVisible) View.VISIBLE else View.GONE
                            if (carouselView.visibility == View.VISIBLE) {
                                // One-shot layout listener: it removes itself first so it runs
                                // only once, then asks for a second layout pass once the carousel
                                // is visible.
                                carouselView.viewTreeObserver.addOnGlobalLayoutListener(
                                    object : ViewTreeObserver.OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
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

                // Promo, podcast and interstitial link rows are built in helper methods further
                // down.
                29 -> view = getAmazonFTLoginPromo(position, convertView, parent)
                30 -> view = getPodcast(position, convertView, parent)
                31 -> {
                    convertView = getInterstitialLink(position, convertView, parent)
                    view = convertView
                }
                else -> view = convertView
            }
        } catch (exception: Exception) {
            // Both Crashlytics and logcat get the article URL and position; article!! assumes an
            // article is set, which holds whenever there are rows to bind.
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
            // Debug-only log of the position and type whose binding produced no view.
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
            // The placeholder skips padding and is never reused for a later bind.
            view = CrashView(context)
            adjustTopAndBottomPaddingForView = false
        }

        /**
         * Side padding follows the float info; rows that flagged the adjustment off keep their own
         * padding.
         */
        if (adjustTopAndBottomPaddingForView) {
            adjustPadding(position, view)
        }

        /**
         * Runs for every row, including the placeholder, so background and close-bar state always
         * match the current scroll position.
         */
        configureEmbeddedContentViews(position, view, parent, hasCustomBackground)
        return view
    }

    /**
     * Builds the inline "read more" style link row as italic text. The content is wrapped in
     * square brackets and surrounded by line breaks, and only the text between the first "[" and
     * the first "]" is clickable. For example "Read more" becomes "\n[Read more]\n" with the link
     * over offsets 2 to 11.
     */
    private fun getInterstitialLink(position: Int, convertView: View?, parent: ViewGroup): View? {
        val interstitialLinkTextView: TextView
        // Any recycled TextView is reused; a new one gets the same line spacing as body text.
        if (convertView != null && convertView is TextView) {
            interstitialLinkTextView = convertView
        } else {
            interstitialLinkTextView = TextToSpeechTextView(context)
            val lineSpacingMultiplier = TypedValue()
            context.resources.getValue(2131165346,
                    lineSpacingMultiplier, true)
            interstitialLinkTextView.setLineSpacing(0f, lineSpacingMultiplier.float)
        }

        val interstitialLinkItem = if (getItem(position) is InterstitialLinkItem)
            getItem(position) as InterstitialLinkItem
        else
            null

        // Without an item the recycled view is cleared and returned, so no old link remains.
        if (interstitialLinkItem == null) {
            interstitialLinkTextView.text = null
            return interstitialLinkTextView
        }

        // content!! requires every InterstitialLinkItem to have content; brackets already present
        // are kept and not doubled.
        val contentString = interstitialLinkItem.content
        val prefixedString = StringBuilder(contentString)
        if (!contentString!!.startsWith("[")) {
            prefixedString.insert(0, "[")
        }
        if (!contentString.endsWith("]")) {
            prefixedString.append("]")
        }
        // The leading newline shifts both bracket offsets by one, which the indexOf calls below
        // account for.
        prefixedString.insert(0, "\n")
        prefixedString.append("\n")
        val mHref = interstitialLinkItem.url
        // build spannable string
        val test = SpannableStringBuilder(prefixedString)

        test.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886776)),
                0, test.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The span covers the text between the first opening and first closing bracket, so a "]"
        // inside the text cuts the link short.
        val start = prefixedString.indexOf("[") + 1
        val end = prefixedString.indexOf("]")
        val url = URLSpan(mHref)
        test.setSpan(url, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The URLSpan is set first so makeLinkClickable can read its range and flags before
        // replacing it with a ClickableSpan.
        makeLinkClickable(test, url)
        interstitialLinkTextView.text = test
        interstitialLinkTextView.movementMethod = LinkMovementNoSelection.getInstance()
        // Italic is applied on top of the recycled view's current typeface.
        interstitialLinkTextView.setTypeface(interstitialLinkTextView.typeface, Typeface.ITALIC)
        return interstitialLinkTextView
    }

    /**
     * Tints rows that belong to an opened embedded article or gallery, and keeps the fragment's
     * close bars and the open-parent fields in step with scrolling. Article rows win over gallery
     * rows. Other rows get the normal background back, which hides the close bar once the top row
     * is no longer embedded, and may close an open gallery once it scrolls out of view.
     */
    private fun configureEmbeddedContentViews(i: Int, view: View, parent: ViewGroup, renderingHtml: Boolean) {
        val resources = context.resources
        // The row id decides membership; ids are registered when embedded children are inserted.
        val itemId = getItemId(i)
        // Set the background colors for embedded sections.
        if (openEmbeddedContentIds.contains(itemId)) {
            view.setBackgroundColor(resources.getColor(themeHelper.resolveResource(2131099813)))

            //set up the close bar for this ExpandingFlowableListView
            val fragment = parentFragment
            // The close bar appears only when the first visible row is itself embedded and the bar
            // is not already showing.
            if (fragment != null
                    && openEmbeddedContentIds.contains(getItemId(fragment.firstVisiblePosition))
                    && fragment.closeBarVisibility != View.VISIBLE) {

                fragment.setCloseBarVisibility(true)

                //set current open parent to this item.
                for (firstListItem in fragment.firstVisiblePosition downTo 0) {
                    // Walks up from the first visible row to the nearest embedded parent, so the
                    // close bar acts on the article currently on screen.
                    if (getItem(firstListItem) is EmbeddedParentViewHolder) {
                        openEmbeddedParentItem = getItem(firstListItem) as EmbeddedParentViewHolder
                        openEmbeddedParent = parent as ExpandingFlowableListView
                        break
                    }
                }
            }
        } else {
            // Gallery rows get a background that depends on night mode.
            if (openEmbeddedGalleryContentIds.contains(getItemId(i))) {
                view.setBackgroundColor(resources.getColor(themeHelper.resolveResource(if (themeHelper.nightModeEnabled) 2131099693 else 2131099692)))

                //set up the close bar for this ExpandingFlowableListView
                if (parentFragment!!.galleryCloseBarVisibility != View.VISIBLE) {

                    // parentFragment!! means gallery rows are only bound once the fragment is set.
                    parentFragment!!.setGalleryCloseBarVisibility(true)

                    val fragment = parentFragment
                    // As for articles, the nearest gallery parent at or above the first visible
                    // row becomes the one the close bar acts on.
                    if (fragment != null && openEmbeddedGalleryContentIds.contains(getItemId(fragment.firstVisiblePosition))) {
                        //set current open parent to this item.
                        for (firstListItem in fragment.firstVisiblePosition downTo 0) {
                            if (getItem(firstListItem) is EmbeddedParentGalleryViewHolder) {
                                openEmbeddedGalleryParentItem = getItem(firstListItem) as EmbeddedParentGalleryViewHolder
                                openEmbeddedGalleryParent = parent as ExpandingFlowableListView
                                break
                            }
                        }
                    }
                }
            } else {

                // Rows with their own background, such as auto-bright blocks, keep it.
                if (!renderingHtml) {
                    // Reset any background coloring back to what it should be if they were moved out of an embedded view
                    view.setBackgroundResource(themeHelper.resolveResource(2131099692))
                }

                val fragment = parentFragment
                // The article close bar is hidden once the first visible row is no longer part of
                // an embedded article.
                if (fragment != null
                        && fragment.closeBarVisibility != View.GONE
                        && !openEmbeddedContentIds.contains(getItemId(fragment.firstVisiblePosition))) {
                    fragment.setCloseBarVisibility(false)
                }

                // This code manages closing the gallery as the user scrolls.
                val fragment1 = parentFragment
                // Gallery closing is only checked while the gallery close bar is not GONE.
                if (fragment1 != null
                        && fragment1.galleryCloseBarVisibility != View.GONE) {
                    val targetView = openEmbeddedGalleryParentItem
                    // Compares the first visible row with the stored position of the open
                    // gallery's holder; beyond it means the user has scrolled past the gallery.
                    val isScrollingDown = targetView != null && fragment1.firstVisiblePosition > targetView.position

                    // Scrolled past and the top row is no longer a gallery image: the gallery
                    // closes and the list scrolls to the row after it.
                    if (isScrollingDown && !openEmbeddedGalleryContentIds.contains(getItemId(fragment1.firstVisiblePosition))) {
                        closeEmbeddedGalleryViaScroll(true)
                    } else if (!isScrollingDown) {
                        // Scrolled above: once the holder sits more than three rows below the top
                        // of the screen, the loaded gallery is closed with no scroll adjustment.
                        if (targetView != null && targetView.children != null) {
                            // For example, with the holder at row 20 the gallery closes once the
                            // first visible row is 16 or above.
                            if (targetView.position - 3 > fragment1.firstVisiblePosition) {
                                closeEmbeddedGalleryViaScroll(false)
                            }
                        } else if (!openEmbeddedGalleryContentIds.contains(getItemId(fragment1.firstVisiblePosition))) {
                            // A gallery without loaded children closes as soon as the top row is
                            // not one of its images.
                            closeEmbeddedGalleryViaScroll(isScrollingDown)
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the gallery close bar, then closes the open gallery; passing true scrolls to the row
     * after the gallery instead of back to its preview.
     */
    fun closeEmbeddedGalleryViaScroll(isScrollingDown: Boolean) {
        parentFragment!!.setGalleryCloseBarVisibility(false)
        closeEmbeddedGallery(isScrollingDown, false)
    }

    /**
     * Author bio row: the bio HTML is converted, styled, its links made clickable, and the text
     * view is hidden when the bio is empty.
     */
    private fun getAuthorInfoView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var authorInfoView = convertView
        var mViewLinkTag: ViewLinkTag? = null
        // A new view stores its ViewLinkTag; a recycled view without that tag returns null, which
        // getView turns into the CrashView fallback.
        if (authorInfoView == null) {
            authorInfoView = layoutInflater.inflate(2131492999,
                    parent, false)
            mViewLinkTag = ViewLinkTag()
            authorInfoView!!.tag = mViewLinkTag
            mViewLinkTag!!.authorBioView = authorInfoView.findViewById<View>(R.id.article_author_bio_text) as TextView?
        } else {
            mViewLinkTag = authorInfoView.tag as ViewLinkTag?
        }
        if (mViewLinkTag == null) {
            return null
        }
        val authorInfoItem = if (getItem(position) is AuthorInfoItem)
            getItem(position) as AuthorInfoItem
        else
            null
        val bioHtml = if (authorInfoItem != null) authorInfoItem.bio else null
        // A missing bio becomes an empty string, which later hides the view.
        val bioText = if (bioHtml == null) "" else Html.fromHtml(bioHtml)
        var test = SpannableStringBuilder.valueOf(bioText)

        test.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886751)),
                0, test.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Check for URLSpans in the text.  If we find some, we'll make them clickable.
        val spans = test.getSpans(0, test.length, URLSpan::class.java)
        // Each URLSpan in the bio is replaced by a ClickableSpan that routes through
        // WPUrlAnalyser.
        if (spans != null && spans.size > 0) {
            for (span in spans) {
                makeLinkClickable(test, span!!)
            }
        }
        if (mViewLinkTag!!.authorBioView != null) {
            mViewLinkTag!!.authorBioView!!.movementMethod = LinkMovementMethod.getInstance()
            mViewLinkTag!!.authorBioView!!.text = test
            // Visibility is reset on every bind so a recycled row hides when the new author has no
            // bio.
            mViewLinkTag!!.authorBioView!!.visibility = if (test.length > 0) View.VISIBLE else View.GONE
        }
        return authorInfoView
    }

    /**
     * Live image row. Returns null, which becomes the CrashView fallback, unless the item is a
     * MediaContentItem holding an ImageItem with a non-empty URL. A recycled view showing the same
     * URL is reused and resumes from its saved progress, and restarts its layout when the
     * orientation changed; a view for another URL is cleaned up and replaced.
     */
    private fun getLiveImageView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val mediaContentItem = getItem(position)
        var liveImageView = convertView
        var needProcess = false
        var signalChange = false
        var parentWidth = 0
        // Each of these early returns covers a different missing piece: wrong row type, no media,
        // non-image media or no URL.
        if (mediaContentItem !is MediaContentItem) {
            return null
        }
        if (mediaContentItem.mediaItem == null || context == null) {
            return null
        }
        if (mediaContentItem.mediaItem !is ImageItem) {
            return null
        }
        val imageURL = (mediaContentItem.mediaItem as ImageItem).imageURL
        val caption = (mediaContentItem.mediaItem as ImageItem).fullcaption
        if (TextUtils.isEmpty(imageURL)) {
            return null
        }
        //get current orientation
        var currentOrientation = -1
        if (parentFragment != null) {
            currentOrientation = parentFragment!!.currentOrientation
        }

        // Only a LiveImageView can be reused; any other recycled view is ignored because
        // liveImageView is still that view and the class check below returns null.
        if (liveImageView is LiveImageView) {
            if (imageURL == liveImageView.imageURL) {
                // Cleanup stops the old run and hands back how far it had got, so the animation
                // can continue from there.
                val lastProgress = (liveImageView as LiveImageView).cleanUpAndReturnProgress()
                // Orientation is compared with the one the view was built for; -1 is used when
                // there is no fragment.
                if (currentOrientation != (liveImageView as LiveImageView).currentScreenOrientation) {
                    signalChange = true
                }
                "Last progress is ".plus(lastProgress.toString())
                // The saved progress is carried in parentWidth despite its name, and is used below
                // to restart or re-lay out the bar.
                needProcess = true
                parentWidth = lastProgress
            } else {
                (liveImageView as LiveImageView).cleanUpAndReturnProgress()
                // A view for another URL is cleaned up and dropped so a fresh one is built below.
                liveImageView = null
            }
        }

        // New views start with no saved progress, so process is told not to resume.
        if (liveImageView == null) {
            liveImageView = LiveImageView(context, imageURL, currentOrientation,
                    LiveImageViewCacheManagerImpl())
            (liveImageView as LiveImageView).inflateView(parent, false)
        }

        if (liveImageView !is LiveImageView) {
            return null
        }

        // Reused view: after an orientation change it rebuilds its layout at the saved progress;
        // otherwise it restarts the progress animation from there.
        if (needProcess) {
            if (signalChange) {
                (liveImageView as LiveImageView).currentScreenOrientation = currentOrientation
                (liveImageView as LiveImageView).handleOrientationChange(parentWidth)
            } else {
                (liveImageView as LiveImageView).setStartProgress(parentWidth)
                (liveImageView as LiveImageView).startAnimationOnProgressBar()
            }
        }

        (liveImageView as LiveImageView).process(needProcess, caption)
        // process runs on every bind with the resume flag and the full caption.
        return liveImageView
    }

    /**
     * Inflates and returns the native inline Amazon FT Login promo view
     *
     * @param position The position of the View to be used/reused
     * @param convertView The old view to reuse, if possible
     * @param parent The parent ViewGroup for new views to be attached to
     * @return THe view to be used at the given position
     */
    private fun getAmazonFTLoginPromo(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Builds the inline promo row once and reuses it. The string tag marks a finished promo
        // view so later binds return it untouched with its subscriptions still in place. On first
        // build it styles the texts, loads the remaining trial period, wires sign-up and sign-in
        // clicks, and reacts to success signals from amazonFTLoginPromoHelper.
        var promoView = convertView
        val promoType = Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ARTICLE_INLINE
        /* The promo view will be reused if available */
        if (promoView != null && "AMAZON_FT_LOGIN_PROMO" == promoView!!.tag) {
            // Reuse skips all setup below, including the subscriptions, so each promo view
            // subscribes exactly once.
            return promoView
        } else {
            promoView = layoutInflater.inflate(2131492929, parent, false)

            // Night mode is read once at build time; a reused promo view keeps the colours it was
            // built with.
            val isNightModeEnabled = themeHelper.nightModeEnabled
            val headline = promoView!!.findViewById<View>(R.id.tv_inline_login_promo_headline) as TextView?
            if (headline != null) {
                headline!!.typeface = WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", context)
                headline!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099854))
            }
            val summary = promoView!!.findViewById<View>(R.id.tv_inline_login_promo_summary) as TextView?
            if (summary != null) {
                summary!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context)
                summary!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099858))
            }
            val signUpAp = promoView!!.findViewById<View>(R.id.bt_inline_sign_up_az) as Button?
            val remainingDays = promoView!!.findViewById<View>(R.id.tv_inline_free_trial_remaining_days) as TextView?
            if (remainingDays != null) {
                remainingDays!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context)
                remainingDays!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099850))
                // Without a helper the remaining-days text keeps its layout default.
                if (amazonFTLoginPromoHelper != null) {
                    // The result is delivered on the main thread because it updates a view; errors
                    // are ignored, so the text is left unchanged.
                    amazonFTLoginPromoHelper!!.getNumberOfMonthsAndDays()!!
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Subscriber<String>() {
                                override fun onCompleted() {
                                    // nothing to do
                                }

                                override fun onError(e: Throwable) {
                                    // errors are ignored
                                }

                                // Null values are skipped; otherwise the value is inserted into a
                                // format string resource.
                                override fun onNext(numOfMonthsDays: String?) {
                                    if (numOfMonthsDays != null) {
                                        remainingDays!!.text = String.format(context.getString(2131820830),
                                                numOfMonthsDays)
                                    }
                                }
                            })
                }
            }
            val signIn = promoView!!.findViewById<View>(R.id.tv_inline_sign_in) as TextView?
            val checkmark = promoView!!.findViewById<View>(R.id.iv_inline_login_promo_success_checkmark)
            val parent = promoView!!.findViewById<View>(R.id.layout_ft_login_promo) as LinearLayout?
            val promoUIHelper = object : AmazonFTLoginPromoUIHelper {
                // Swaps the promo for its success state. The current height is pinned as the
                // minimum height first, so the row does not shrink while views are hidden.
                // signUpAp!! requires the sign-up button to exist in the layout.
                override fun handleSignUpSuccess() {
                    if (parent != null) {
                        val currentHeight = parent!!.height
                        if (currentHeight > 0) {
                            parent!!.minimumHeight = currentHeight
                        }
                    }
                    if (checkmark != null) {
                        checkmark!!.visibility = View.VISIBLE
                    }
                    if (headline != null) {
                        headline!!.text = context.getString(2131820827)
                    }
                    if (summary != null) {
                        summary!!.text = context.getString(2131820828)
                    }
                    signUpAp!!.visibility = View.GONE
                    if (remainingDays != null) {
                        remainingDays!!.visibility = View.GONE
                    }
                    if (signIn != null) {
                        signIn!!.visibility = View.GONE
                    }
                }

                // Sign-in success shows the same state as sign-up and then also hides the summary.
                override fun handleSignInSuccess() {
                    handleSignUpSuccess()
                    if (summary != null) {
                        summary!!.visibility = View.GONE
                    }
                }
            }

            // One listener serves both buttons and tells them apart by view id. Marking the
            // clicked view's tag true lets the success handler below track a sign-up success only
            // when it follows a click on this button.
            val signUpListener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    // On the sign-up button the tag is reset to false after the success has been
                    // tracked once.
                    v.tag = true
                    if (R.id.tv_inline_sign_in == v.id) {
                        Measurement.trackAmazonFTLoginPromoSignInClick(context, promoType)
                        if (amazonFTLoginPromoHelper != null) {
                            amazonFTLoginPromoHelper!!.handleSignIn()
                        }
                    } else {
                        Measurement.trackAmazonFTLoginPromoSignUpClick(context, promoType)
                        // The static tracking listener is set before sign-up starts so the fetched
                        // device profile can be reported for this promo type.
                        AmazonFTLoginPromoHelper.setTrackFetchDeviceProfileListener(
                                AmazonFTTrackFetchDeviceProfileListener(v.context.applicationContext, promoType))
                        if (amazonFTLoginPromoHelper != null) {
                            amazonFTLoginPromoHelper!!.handleSignUp()
                        }
                    }
                }
            }

            if (signUpAp != null) {
                signUpAp!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", context)
                signUpAp!!.setOnClickListener(signUpListener)
            }
            if (signIn != null) {
                signIn!!.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context)
                signIn!!.setTextColor(ContextCompat.getColor(context, if (isNightModeEnabled) 2131099852 else 2131099851))
                signIn!!.setOnClickListener(signUpListener)
            }
            // Both success streams are observed on the main thread and only true values change the
            // UI.
            if (amazonFTLoginPromoHelper != null) {
                amazonFTLoginPromoHelper!!.isSignUpSuccessful()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                object : Action1<Any> {
                                    override fun call(success: Any) {
                                        // The cast assumes the stream emits Boolean values.
                                        if (success as Boolean) {
                                            if (signUpAp != null) {
                                                val tag = signUpAp!!.tag
                                                // Tracks sign-up success only for a click on this
                                                // promo's button, then clears the mark so a repeated
                                                // signal is not counted twice.
                                                if (tag is Boolean && tag as Boolean) {
                                                    signUpAp!!.tag = false
                                                    Measurement.trackAmazonFTLoginPromoSignUpSuccess(context, promoType)
                                                }
                                            }
                                            promoUIHelper?.handleSignUpSuccess()
                                        }
                                    }
                                })
                // Sign-in success changes the UI only and sends no success event from here.
                amazonFTLoginPromoHelper!!.isSignInSuccessful()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                object : Action1<Any> {
                                    override fun call(success: Any) {
                                        if (success as Boolean) {
                                            promoUIHelper?.handleSignInSuccess()
                                        }
                                    }
                                })
            }
            // Tagging happens last, so a view whose setup threw partway is never reused as
            // finished.
            promoView!!.tag = "AMAZON_FT_LOGIN_PROMO"
            return promoView
        }
    }

    /**
     * Sets side padding from the row's float info while keeping top and bottom padding. Full-bleed
     * rows get none on either side; a float type of 1 drops the left padding and -1 the right, so
     * the floated item sits flush with that edge. Vertical videos that neither float nor change
     * width get extra side margins to narrow them.
     */
    private fun adjustPadding(position: Int, view: View) {
        val baseMargin = context.resources.getDimensionPixelSize(2131165491)
        val leftPadding: Int
        val rightPadding: Int
        val item = getItem(position)
        // Force-float is false here, so the result reflects the device's configuration, as in
        // getMaxWidth and getFloatType.
        val infoObject = resolveFloatAndWidthInfo(item, false)
        // Example: with a base margin of 16 px, a float type of 1 gives (0, 16) and a full-bleed
        // image (0, 0).
        leftPadding = if (infoObject.floatType == 1 ||
            infoObject.widthFactor == 1) 0 else baseMargin
        rightPadding = if (infoObject.floatType == -1 ||
            infoObject.widthFactor == 1) 0 else baseMargin

        //Extra horizontal padding for vertical videos
        var extraLeftMargin = 0
        var extraRightMargin = 0
        if (item != null && item is InlinePlayableMediaContentItem) {
            val video = item.videoItem
            // Only default-width, non-floating vertical videos get the extra margins.
            if (video?.vertical == true && infoObject.floatType == 0 && infoObject.widthFactor == 0) {
                extraLeftMargin = context.resources.getDimensionPixelSize(2131166054)
                extraRightMargin = context.resources.getDimensionPixelSize(2131166055)
            }
        }
        // Both values have been read, so the pooled object can go back to the pool.
        infoObject.recycle()
        view.setPadding(leftPadding + extraLeftMargin, view.paddingTop, rightPadding + extraRightMargin, view.paddingBottom)
    }

    // Bylines

    private fun getByLineView(position: Int, view: View?, parent: ViewGroup): View? {
        // Byline row: the upper-cased byline, then a timestamp line made of the optional kicker
        // and the published time, and a top rule shown only when the item asks for one. Returns
        // null, which becomes the CrashView fallback, when a recycled view lacks its ViewLinkTag.
        var convertView = view

        var viewTag: ViewLinkTag?
        if (convertView == null) {
            // bylineBottomRule and bottomRule point to the same view in this layout.
            convertView = layoutInflater.inflate(2131493009, parent, false)
            viewTag = ViewLinkTag()
            convertView.tag = viewTag

            viewTag.bylineView = convertView.findViewById(R.id.article_heading_byline)
            viewTag.topRule = convertView.findViewById(R.id.top_rule)
            viewTag.bottomRule = convertView.findViewById(R.id.bottom_rule)
            viewTag.bylineBottomRule = convertView.findViewById(R.id.bottom_rule)
            viewTag.bylineTimestamp = convertView.findViewById(R.id.article_heading_byline_timestamp)
        } else {
            // On reuse the top rule is hidden first, and shown again below only if this byline has
            // a rule at position 0.
            viewTag = convertView.tag as ViewLinkTag?
            if (viewTag != null) {
                viewTag.topRule!!.visibility = View.GONE
            }
        }

        if (viewTag == null) {
            return null
        }
        val byLineItem = getItem(position) as? BylineItem
        var byline = byLineItem?.content
        // Upper-casing uses the device's default locale.
        if (byLineItem != null && byLineItem.content != null) {
            val content = byLineItem.content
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
        // The date comes from the host article.
        val date = article?.published
        viewTag.bylineTimestamp?.let { timestampView ->
            val spannableTimestampBylineString = SpannableStringBuilder()

            // The kicker opens the timestamp line in the timestamp style.
            if (byLineItem != null && !byLineItem.kicker.isNullOrEmpty()) {
                spannableTimestampBylineString.append(byLineItem.kicker)
                spannableTimestampBylineString.setSpan(
                    TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886763)),
                    0,
                    spannableTimestampBylineString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Phones always show the time; other devices only when the article sets
            // isShowdisplaydate. Articles published less than 12 hours ago show only the hour,
            // older ones the month and day.
            if (date != null && (Utils.isPhone(context) || article!!.isShowdisplaydate)) {
                // If the article date is with in the last 12 hours, then we want to do the short format
                val timeWithinLast12Hours = date.time + 12 * 60 * 60 * 1000L > System.currentTimeMillis()

                // The style span starts at this length, so when a kicker is present it also covers
                // the " · " separator and the date.
                val spannableLength = spannableTimestampBylineString.length
                if (spannableLength > 0) {
                    spannableTimestampBylineString.append(" \u00B7 ")
                }
                // The 12-hour test adds 43,200,000 ms to the publish time and compares the result
                // with now.
                spannableTimestampBylineString.append(
                    SpannableString.valueOf(if (timeWithinLast12Hours) publishedDateFormatter.HOUR_ONLY_FORMAT.format(date) else publishedDateFormatter.MONTH_DAY_ONLY_FORMAT.format(date))
                )
                // The timestamp line is hidden when it ends up empty, so a recycled row never
                // shows an old date.
                spannableTimestampBylineString.setSpan(
                    TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(2131886763)),
                    spannableLength,
                    spannableTimestampBylineString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            when {
                // Any text at all, kicker or date, makes the line visible.
                spannableTimestampBylineString.isNotEmpty() -> {
                    timestampView.text = spannableTimestampBylineString
                    timestampView.visibility = View.VISIBLE
                }
                else -> timestampView.visibility = View.GONE
            }
        }

        // Only rules with position 0 affect this row; other positions are ignored here.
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
        // Podcast row: a PodcastArticleView built in code, which is also its own tag, bound to a
        // MediaItemData made from the item. Below API 16 a tap opens the episode page in a browser
        // instead of the native player.
        var convertView = view

        // Padding is set only at creation.
        if (convertView == null) {
            convertView = PodcastArticleView(context)
            convertView.setTag(convertView)

            var padding = context.resources.getDimensionPixelSize(2131165356)
            convertView.setPadding(0, padding, 0, padding)
        }
        val podcastItem = getItem(position) as? PodcastItem
        if (podcastItem != null) {
            val imageUrl = podcastItem.seriesImageURL
            // Fields this row does not use are passed as empty strings, nulls or 0, and the
            // duration is widened to Long.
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
                // The view is unbound before binding, so a recycled view drops the previous
                // episode.
                unbind()
                bind(mediaModel, themeHelper.nightModeEnabled)
            }

            // Only old API levels get the browser fallback.
            if (Build.VERSION.SDK_INT < 16) {

                convertView.findViewById<View>(R.id.rl_native_audio_article_view_root)!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        (context as BaseActivity).stopPIPPlayer()
                        pauseAllInlineVideoContent()

                        // The legacy page URL is a format string filled with the series slug and
                        // the episode slug, in that order; the PIP player and inline videos are
                        // stopped first.
                        val intent = Util.createBrowserIntent(String.format(RainbowApplication.getInstance().config.audioLegacyPageUrl, podcastItem.seriesSlug, podcastItem.episodeSlug), context)
                        context.startActivity(intent)
                    }

                })
            }
        }
        return convertView
    }

    /**
     * Autoplay needs both the item's preference and a WiFi connection, so on cellular every video
     * waits for a tap.
     */
    private fun shouldAutoPlayVideo(autoPlayPreference: Boolean): Boolean {
        return autoPlayPreference && ReachabilityUtil.isOnWiFi(context)
    }

    /**
     * Prepares a RainbowVideoView container: sets the aspect ratio, drops a player left over from
     * another URL, loads the still image and wires the image click that creates or reuses a
     * WapoVideoView, records it in videoViews and plays it. Animated autoplay videos are clicked
     * at once outside preview mode. Returns the same container.
     */
    fun setUpPlayableMediaView(container: RainbowVideoView, videoItem: VideoData, position: Int, wapoVideoViewLayout: Int): View {
        // Preview dimensions drive the aspect ratio when both are positive, for example 640 × 360;
        // otherwise 9:16 is used for vertical videos and 16:9 for others.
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
        // The URL tag set when playback starts lets a recycled container tell whether its player
        // belongs to this video; a player for another URL is removed.
        if (videoFrame != null && videoFrame.childCount > 0) {
            val videoView = videoFrame.getChildAt(0)
            if (videoView != null) {
                // The cast assumes the tag, when set, is the String stored by the click handler
                // below.
                val url = videoView.getTag(R.id.key_video_player_url) as String?
                if (!TextUtils.equals(url, videoItem.videoUrl)) {
                    videoFrame.removeViewAt(0)
                }
            }
        }

        val imageView = container.findViewById<NetworkAnimatedImageView>(R.id.video_media_image)
        // The play arrow is shown whenever the video will not autoplay, including every video when
        // not on WiFi.
        val showPlayArrow = !shouldAutoPlayVideo(videoItem.autoPlay)
        if (imageView != null) {
            imageView.setSizeDirty()
            imageView.setImageLoadListener(null)
            // The image view is reset and sized from preview dimensions, or left unconstrained
            // when they are missing.
            imageView.setMaxWidth(if (videoItem.previewWidth > 0) videoItem.previewWidth else Int.MAX_VALUE)
            if (videoItem.previewWidth > 0 && videoItem.previewHeight > 0) {
                imageView.setExpectedAspectRatio(videoItem.previewWidth.toFloat() / videoItem.previewHeight)
            } else {
                imageView.setExpectedAspectRatio(Float.MAX_VALUE)
            }
            imageView.setImageUrl(videoItem.videoImage, RainbowApplication.getInstance().animatedImageLoader)
            imageView.setOnClickListener(null)
            // The click handler is replaced on every bind so it always plays this row's video.
            imageView.setOnClickListener(object : View.OnClickListener {
                var wapoVideoVO: Video? = null

                override fun onClick(view: View) {
                    // PostTV-hosted videos are opened as web pages instead of being played inline
                    // when that feature is enabled.
                    if (RainbowApplication.getInstance().config.isPostTvEnabled && VideoSource.POSTTV.name.equals(videoItem.videoHost, true)) {
                        // Live streams go to the fallback URL when one is set; everything else
                        // goes to the content URL.
                        if (videoItem.isLive && !TextUtils.isEmpty(videoItem.fallbackURL)) {
                            context.startActivity(Util.createWebIntent(videoItem.fallbackURL, context))
                        } else {
                            context.startActivity(Util.createWebIntent(videoItem.contentUrl, context))
                        }
                        return
                    }

                    // A player already in the frame is reused; otherwise the player layout passed
                    // in is inflated and added filling the frame.
                    val playerFrame = container.findViewById<FrameLayout>(R.id.article_media_wapo_player_container)
                    var videoViewWapoVideo: WapoVideoView? = null
                    if (playerFrame != null) {
                        playerFrame.visibility = View.VISIBLE

                        // Holds the player kept earlier when the URL matched, or whatever the
                        // frame's first child is.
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

                        // The holder is shared by URL; a new one is created and registered the
                        // first time this video is played.
                        val rbh = videoViews.get(videoItem.videoUrl)
                                ?: run {
                                    Log.d(TAG, "creating new video holder")
                                    val newRbh = WapoVideoViewHolder()
                                    videoViews.put(videoItem.videoUrl, newRbh)
                                    newRbh
                                }

                        // The holder is refreshed on every play, so the position and views reflect
                        // the row being played now; autoplay windowing reads mPosition.
                        rbh.mPosition = position
                        rbh.mVideoData = videoItem
                        rbh.mVideoView = container.findViewById(R.id.article_media_wapo_player_view)!!
                        rbh.mImageView = container.findViewById(R.id.video_media_image)!!
                        rbh.mGifImage = container.findViewById(R.id.image_aminated_video_gif)!!

                        // GIF (without sound)
                        rbh.mGifImage?.let {
                            // Animated videos keep their GIF image in front; others hide it.
                            if (videoItem.animated) {
                                it.bringToFront()
                                it.visibility = View.VISIBLE
                            } else {
                                it.visibility = View.GONE
                            }
                        }

                        // pause all other videos
                        for ((_, value) in videoViews) {
                            // Every other playing player is paused and its still image shown
                            // again, so only one inline video plays at a time; the loop also
                            // covers this video's own holder.
                            val vIterator = value.mVideoView
                            if (vIterator != null && vIterator.isPlaying) {
                                vIterator.pause()
                                value.mImageView?.visibility = View.VISIBLE
                            }
                        }
                        // The order matters: the video must be configured before the listener is
                        // attached and the URL tagged, and playInlineVideo then starts or resumes
                        // it.
                        wapoVideoVO = prepareInlineVideo(videoViewWapoVideo, videoItem)
                        setVideoPlayerListener(videoViewWapoVideo, videoItem)
                        // The URL tag lets a later bind of this container check whether the player
                        // still matches its video.
                        videoViewWapoVideo.setTag(R.id.key_video_player_url, videoItem.videoUrl)
                        // The !! holds because prepareInlineVideo always returns a Video.
                        playInlineVideo(videoViewWapoVideo, videoItem, wapoVideoVO!!)

                    }
                }
            })
            imageView.visibility = View.VISIBLE

            // Only this image subclass can draw the play arrow.
            if (imageView is CenterDrawableNetworkAnimatedImageView) {
                imageView.setShowCenterDrawable(showPlayArrow)
            }
            imageView.let {
                // Outside preview mode an animated autoplay video starts by clicking its image
                // programmatically, running the same path as a user tap.
                if (!isPreview && videoItem.animated && videoItem.autoPlay) {
                    it.performClick()
                }
            }
        }

        return container
    }

    /**
     * Tweet card. Text, user, date, counts and media come from the tweet content, and each part is
     * hidden when missing. Buttons and names open Twitter web intents through
     * createExternalLinkIntent, which also tracks the external link. Mentions and hashtags in the
     * text are made clickable. A tweet with video uses the inline video container; otherwise the
     * first photo is shown with its aspect ratio corrected once loaded.
     */
    private fun getInlineTweetView(position: Int, convertView: View?, itemLayout: Int): View {
        val rootView: View
        val item: TwitterContentItem?
        val content: Content?
        val text: String?
        val localeDate: String?
        val retweets: Int
        val url: String?
        var aspectRatio = 0f
        val likes: Int
        val userImageUrl: String?
        val userScreenName: String?
        val userName: String?

        rootView = convertView ?: layoutInflater!!.inflate(itemLayout, null)
        // A row of another type leaves every field empty, and the card is hidden piece by piece
        // below.
        item = if(getItem(position) is TwitterContentItem) getItem(position) as TwitterContentItem else null
        content = item?.tweetItem?.content
        if(content != null) {
            text = content.getText()
            localeDate = content.getCreatedAt()
            retweets = content.getRetweetCount() ?: 0
            // Missing retweet and favorite counts count as 0.
            val mediaItem = VideoData.getMediaItemIfAvailable(content)
            if(mediaItem != null) {
                url = mediaItem.getMediaUrl()
                // The large image size gives the initial aspect ratio, for example 1200 × 675
                // gives about 1.78; a zero height leaves it at 0, meaning unknown.
                if(mediaItem.sizes != null && mediaItem.sizes!!.large != null){
                    val width = mediaItem.sizes!!.large!!.mediaWidth.toFloat()
                    val height = mediaItem.sizes!!.large!!.mediaHeight.toFloat()
                    aspectRatio = if(height > 0 ) width / height else 0F
                }
            }else{
                url = null
            }
            likes = content.getFavoriteCount()?:0
            val user = content.getUser()
            if (user != null) {
                userImageUrl = user.getProfileImageUrl()
                // The screen name is shown with an "@" in front, and this value goes to
                // twitterNameTextView.
                userScreenName = "@${user.getScreenName()}"
                userName = user.getName()
            } else {
                userName = null
                userScreenName = null
                userImageUrl = null
            }
        }else{
            text = null
            localeDate = null
            retweets = 0
            url = null
            likes = 0
            userName = null
            userScreenName = null
            userImageUrl = null
        }

        val backgroundCard = rootView.findViewById<RelativeLayout>(R.id.tweet_background)!!
        val twitterHandleTextView = rootView.findViewById<TextView>(R.id.screen_name)!!
        val twitterNameTextView = rootView.findViewById<TextView>(R.id.real_name)!!
        val textContentTextView = rootView.findViewById<TextView>(R.id.text)!!
        val dateTimeTextView = rootView.findViewById<TextView>(R.id.dateTime)!!
        val tweetCountTextView = rootView.findViewById<TextView>(R.id.tweets)!!
        val ivUserProfileImage = rootView.findViewById<RoundedNetworkImageView>(R.id.profile_photo)!!
        val tweetHorizontalDivider = rootView.findViewById<View>(R.id.tweet_horizontal_divider)!!
        val tweetImagePL = rootView.findViewById<ProportionalLayout>(R.id.pl_tweet_image)!!
        val tweetImageView = rootView.findViewById<NetworkAnimatedImageView>(R.id.tweet_image)!!
        val replyButton = rootView.findViewById<ImageView>(R.id.reply_button)!!
        val retweetButton = rootView.findViewById<ImageView>(R.id.retweet_button)!!
        val likeTweetButton = rootView.findViewById<ImageView>(R.id.twitter_fav_button)
        val followButton = rootView.findViewById<ImageView>(R.id.follow_button)!!

        // Card colours are re-resolved through the theme on every bind, so recycled cards follow
        // night mode.
        backgroundCard.setBackgroundResource(themeHelper?.resolveResource(R.drawable.plain_list_selector)!!)
        twitterHandleTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_newblack)))
        twitterNameTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        textContentTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_newblack)))
        dateTimeTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        tweetCountTextView.setTextColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        tweetHorizontalDivider.setBackgroundColor(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        replyButton.setColorFilter(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        retweetButton.setColorFilter(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))
        likeTweetButton?.setColorFilter(context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_gray)))

        // Each action opens a web intent for this tweet's id and does nothing when the tweet has
        // no content.
        replyButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if(content == null) return
                context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/tweet?in_reply_to=${content.idStr}"))
            }
        })
        followButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (content == null || content.user == null) return
                context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
            }
        })
        retweetButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if(content == null) return
                context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/retweet?tweet_id=${content.idStr}"))
            }
        })
        likeTweetButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if(content == null) return
                context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/favorite?tweet_id=${content.idStr}"))
            }
        })


        // The profile photo opens the author's page; without a photo URL it is hidden.
        if (userImageUrl != null) {
            ivUserProfileImage.setImageUrl(userImageUrl, RainbowApplication.getInstance().animatedImageLoader)
            ivUserProfileImage.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View) {
                    if(content == null || content!!.user == null) return
                    context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
                }
            })
        } else {
            ivUserProfileImage.visibility = View.GONE
        }

        if (userName != null) {
            twitterHandleTextView.text = SpannableString.valueOf(userName)
            // The touch listener opens the profile and returns false, so the touch is not
            // consumed.
            twitterHandleTextView.setOnTouchListener(object: View.OnTouchListener{
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if(content == null || content.user == null) return false
                    context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
                    return false
                }
            })
        } else {
            twitterHandleTextView.visibility = View.GONE
        }

        if (userScreenName != null) {
            twitterNameTextView.text = SpannableString.valueOf(userScreenName)
            twitterNameTextView.setOnTouchListener(object: View.OnTouchListener{
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if(content == null || content.user == null) return false
                    context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/user?user_id=${content.user.idStr}"))
                    return false
                }
            })
        } else {
            twitterNameTextView.visibility = View.GONE
        }

        // Mentions and hashtags become ClickableSpans over their first occurrence in the text; no
        // movement method is set on this view here.
        if (text != null) {
            // The patterns match at the start of the text or after whitespace, so "a@b" in the
            // middle of a word is not linked.
            val usernamePatternMatcher = TWEET_USERNAME_PATTERN.matcher(text)
            val hashtagPatternMatcher = TWEET_HASHTAG_PATTERN.matcher(text)
            val bodySpan = SpannableString(text)
            while(usernamePatternMatcher.find()){
                // The leading whitespace caught by the pattern is stripped before the match is
                // searched for in the text.
                val replacedString = usernamePatternMatcher.group().replace(" ","")
                val rawUserName = replacedString.replace("@", "")
                bodySpan.setSpan(object: ClickableSpan(){
                    override fun onClick(widget: View) {
                        context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/user?screen_name=$rawUserName"))
                    }
                }, text.indexOf(replacedString), text.indexOf(replacedString) + replacedString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Hashtags link to a search for the tag without its "#".
            while(hashtagPatternMatcher.find()){
                val replacedString = hashtagPatternMatcher.group().replace(" ","")
                val rawTag = replacedString.replace("#", "")
                bodySpan.setSpan(object: ClickableSpan(){
                    override fun onClick(widget: View) {
                        context!!.startActivity(createExternalLinkIntent("https://twitter.com/search?q=$rawTag"))
                    }
                }, text.indexOf(replacedString), text.indexOf(replacedString) + replacedString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            textContentTextView.text = bodySpan
        } else {
            textContentTextView.visibility = View.GONE
        }

        // Parses the tweet's creation time in the format "EEE MMM dd HH:mm:ss +0000 yyyy" and
        // shows it as "h:mm a - dd MMM yyyy". Both formats use the default locale and time zone.
        val inputParser = SimpleDateFormat("EEE MMM dd HH:mm:ss +0000 yyyy")
        if (localeDate != null) {
            try {
                val date = inputParser.parse(localeDate)
                val outputFormat = SimpleDateFormat("h:mm a - dd MMM yyyy")
                val finalDate = outputFormat.format(date)
                dateTimeTextView.text = SpannableString.valueOf(finalDate)

                dateTimeTextView.setOnTouchListener(object: View.OnTouchListener{
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        if(content == null) return false
                        context!!.startActivity(createExternalLinkIntent("https://twitter.com/intent/retweet?tweet_id=${content.idStr}"))
                        return false
                    }
                })
            } catch (e: ParseException) {
                // An unparseable date hides the line instead of showing raw text.
                dateTimeTextView.visibility = View.GONE
            }
        } else {
            dateTimeTextView.visibility = View.GONE
        }

        if (content != null) {
            // The counts are shown as one string, for example "12 RETWEETS 40 FAVORITES".
            tweetCountTextView.text = SpannableString.valueOf("$retweets RETWEETS $likes FAVORITES")
        } else {
            tweetCountTextView.visibility = View.GONE
        }

        val rvVideoContainer = rootView.findViewById<RainbowVideoView>(R.id.rvVideoContainer)!!

        // A tweet with video plays it in the inline container, and the profile photo is placed
        // below that container instead of below the photo.
        if(item!=null && item.videoData!=null) {
            rvVideoContainer.visibility = View.VISIBLE
            tweetImageView.visibility = View.GONE
            setUpPlayableMediaView(rvVideoContainer, item.videoData, position, R.layout.view_wapo_video)
            (ivUserProfileImage.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.rvVideoContainer)
        }else{
            rvVideoContainer.visibility = View.GONE
            tweetImageView.visibility = View.VISIBLE
            (ivUserProfileImage.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.pl_tweet_image)
            if (url != null) {
                tweetImagePL.visibility = View.VISIBLE
                // The aspect ratio from the metadata is applied only when known.
                if(aspectRatio > 0.0f){
                    tweetImagePL.setAspectRatio(aspectRatio)
                }
                // Weak references stop the load listener from keeping the views alive after the
                // row is recycled or the screen closes.
                val imageRef = WeakReference(tweetImageView)
                val imagePLRef = WeakReference(tweetImagePL)
                // Once the image has loaded, its real aspect ratio is compared with the one
                // applied and the container is re-laid out when they differ, for example when the
                // metadata size was wrong or missing.
                tweetImageView.setImageLoadListener(object : NetworkAnimatedImageView.AbstractImageLoadListener() {
                    override fun onImageLoad() {
                        super.onImageLoad()
                        if (imageRef != null && imageRef.get() != null) {
                            imageRef.get()!!.post(object : Runnable {
                                override fun run() {
                                    if (imageRef != null && imageRef.get() != null
                                            && imagePLRef != null && imagePLRef.get() != null) {
                                        // Posted to the image view so the check runs after the
                                        // drawable is set.
                                        val imageAspectRatio = imagePLRef.get()!!.getAspectRatio()
                                        val drawable = imageRef.get()!!.getDrawable()
                                        if (drawable != null) {
                                            val width = drawable.getMinimumWidth().toFloat()
                                            val height = drawable.getMinimumHeight().toFloat()
                                            val drawableAspectRat = if (height > 0) width / height else 0f
                                            // A zero height gives 0, which never overrides the
                                            // current ratio.
                                            if (imageAspectRatio != drawableAspectRat && drawableAspectRat > 0) {
                                                imagePLRef.get()!!.setAspectRatio(drawableAspectRat)
                                                imagePLRef.get()!!.requestLayout()
                                            }
                                        }
                                    }
                                }
                            })
                        }
                    }
                })

                val imageLoader = RainbowApplication.getInstance()!!.animatedImageLoader
                tweetImageView.setImageUrl(url, imageLoader)
            } else {
                tweetImagePL.visibility = View.GONE
                tweetImageView.visibility = View.GONE
            }
        }
        return rootView
    }

    /**
     * Paragraph row that can flow around a floated item. A recycled TextToSpeechFlowableTextView
     * is reused with its obstruction cleared; any other convertView, including a plain
     * FlowableTextView, is replaced by a new view. The tts flag decides which class a new view
     * uses, and the item must be a CharSequence.
     */
    private fun getFlowableTextView(position: Int, convertView: View?,
                                    tts: Boolean): View {
        val getPlainSelectRootView: FlowableTextView
        if (convertView != null && convertView is TextToSpeechFlowableTextView) {
            getPlainSelectRootView = convertView
            // Clears any obstruction left from the previous row, since a reused view could
            // otherwise wrap around a float that is no longer there.
            getPlainSelectRootView.setFlowObstruction(0, 0, 0)
        } else {
            // The second argument is the TextView class for the inner pieces; the selectable class
            // is used only when text-to-speech is off.
            getPlainSelectRootView = if (tts) TextToSpeechFlowableTextView(context!!, TextView::class.java) else FlowableTextView(context!!, SelectableTextView::class.java)

            val outValue = TypedValue()
            context!!.resources.getValue(R.dimen.body_text_line_spacing_multiplier, outValue, true)
            val multiplier = outValue.float
            getPlainSelectRootView.lineSpacingAdditional = 0f
            getPlainSelectRootView.lineSpacingMulti = multiplier
            //text views that aren't flowing still need their line spacing
            getPlainSelectRootView.sideText.setLineSpacing(0f, multiplier)
            getPlainSelectRootView.centerText.setLineSpacing(0f, multiplier)

            // Side padding between the text and a floated item.
            getPlainSelectRootView.setObstructionPaddingSide(context!!.resources.getDimensionPixelSize(R.dimen.article_padding))
        }

        // The cast throws for non-text items; getView's catch then shows the CrashView fallback.
        val html = getItem(position) as CharSequence

        val textHtml = SpannableStringBuilder(html)
        // The URLSpans are read from a copy, so the stored item keeps its original spans and each
        // bind builds its own clickable version.
        val urls = textHtml.getSpans(0, html.length, URLSpan::class.java)
        if (urls != null) {
            for (urlSpan in urls) {
                makeLinkClickable(textHtml, urlSpan)
            }
        }

        getPlainSelectRootView.setText(textHtml)

        return getPlainSelectRootView
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and with the same flags. A tap
     * checks connectivity, shows loadingCurtain and hands the URL to the shared WPUrlAnalyser,
     * which decides what to open. The link is drawn in the theme's link colour without an
     * underline.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val url = span.url
        // The span captures url and context, so it keeps working after the builder is copied into
        // a view.
        val clickable = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Offline taps only show a toast, and the curtain is not shown.
                if (!ReachabilityUtil.isConnectedOrConnecting(context)) {
                    Toast.makeText(context, R.string.connectivity_not_detected, Toast.LENGTH_LONG).show()
                    return
                }
                loadingCurtain?.visibility=View.VISIBLE

                // The analyser is a shared instance, and setting its listener replaces whatever
                // listener was set before; the last link tapped therefore owns the cancel
                // callback.
                WPUrlAnalyser.getWPUrlAnalyser().analysedUrlListener = object : WPUrlAnalyser.AnalysedUrlListener {
                    override fun onCancelLoader() {
                        loadingCurtain?.visibility = View.GONE
                    }
                    override fun getAppSection(): String? = this@ArticleContentAdapter.sectionTitle
                    // Returning true lets the analyser go on and start the intent itself.
                    override fun onIntentReady(intent: Intent): Boolean = true
                }
                WPUrlAnalyser.getWPUrlAnalyser().analyseAndStartIntent(context, url)
            }

            // The colour is resolved through the theme at draw time, so it follows the current
            // night mode.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = context!!.resources.getColor(themeHelper!!.resolveResource(R.color.wp_red_link))
                ds.isUnderlineText = false
            }
        }
        // The clickable span is added before the URLSpan is removed, but both use the offsets
        // captured at the start.
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * Image values prepared while the list is built (Instagram photos), which take priority over
     * the media item's own fields when a row is bound.
     */
    class ImageData {
        @JvmField var imageUrl: String? = null
        @JvmField var imageCaption: String? = null
        @JvmField var imageWidth: Int? = null
        @JvmField var imageHeight: Int? = null
    }

    /**
     * Binds an image row in an InlineMediaView: image with reserved space, caption with clickable
     * links, padding in dp, and a click that follows the image's hyperlink or opens the zoom
     * overlay. Returns null when the view is not an InlineMediaView, and hides the view when the
     * row has no item.
     */
    private fun getMediaView(position: Int, convertView: View?, layoutId: Int): InlineMediaView? {
        val view =  convertView ?: layoutInflater.inflate(layoutId, null)
        // A convertView of another class makes this return null, which getView turns into the
        // fallback.
        val inlineMediaView = view as? InlineMediaView ?: return null

        // Content and click are cleared first so a recycled view never keeps the previous image's
        // state.
        inlineMediaView.resetContent()
        view.setOnClickListener(null)
        val contentItem = getItem(position) as MediaContentItem?

        if (contentItem == null ) {
            inlineMediaView.visibility = View.GONE
            return inlineMediaView
        }

        // For media rows, image data set while the list is built wins over the media item's own
        // URL and caption.
        val mediaItem: GenericImage? = contentItem.mediaItem
        val imageData: ImageData? = contentItem.imageData

        val imageUrl: String?
        val caption: CharSequence?

        if ( imageData != null ) {
            // The imageData path also supplies plain-string captions without HTML conversion.
            imageUrl = imageData.imageUrl
            caption = imageData.imageCaption
        } else {
            imageUrl = getImageUrl(mediaItem)
            caption = getCaption(mediaItem?.imageCaption, null)
        }
        val hyperLink: String? = mediaItem?.hyperLink
        // With no media item the link test is true but the hyperlink is null, so the hyperlink
        // branch below is still skipped.
        val hasLink: Boolean = if ( mediaItem == null ) true else TextUtils.isEmpty(mediaItem.hyperLink).not()
        if (mediaItem is ImageItem && mediaItem.isUpscale) {
            inlineMediaView.setUpScale(true)
        }
        // As in the Facebook row, false is passed before a new URL is loaded.
        inlineMediaView.clearImageByDetachFromWindow(false)

        // Whitespace-only URLs hide the view instead of loading.
        if (imageUrl != null && imageUrl.trim { it <= ' ' }.isNotEmpty()) {
            inlineMediaView.resetContent()
            var intrinsicWidth = -1
            var intrinsicHeight = -1
            // The casts assume imageData carries both dimensions; missing media item dimensions
            // become -1.
            if ( imageData != null ) {
                intrinsicWidth = imageData.imageWidth as Int
                intrinsicHeight = imageData.imageHeight as Int
            } else if ( mediaItem != null ) {
                intrinsicWidth = mediaItem.imageWidth ?: -1
                intrinsicHeight = mediaItem.imageHeight ?: -1
            }
            // Space is reserved only for a positive width and a non-negative height, so unknown
            // sizes load without a reserved box.
            if ( intrinsicWidth > 0 && intrinsicHeight >= 0 )
                inlineMediaView.setImageReservedSpace(intrinsicWidth, intrinsicHeight)
            inlineMediaView.setImageUrl(imageUrl, RainbowApplication.getInstance().animatedImageLoader, false)
            inlineMediaView.visibility = android.view.View.VISIBLE
        } else {
            inlineMediaView.visibility = View.GONE
        }
        inlineMediaView.setCaptionMovementMethod(LinkMovementMethod.getInstance())
        if (caption != null) {
            inlineMediaView.setCaptionText(caption)
        }
        // Full-bleed images indent the caption from the screen edge; other widths do not.
        inlineMediaView.setCaptionSideInset( if (contentItem.widthFactor == 1) context.resources.getDimensionPixelSize(R.dimen.padding_inline_side) else 0)

        // Explicit paddings are in dp; missing ones fall back to the default dimensions
        val topPadding = contentItem.topPadding?.let {
            val metrics = context.resources.displayMetrics
            (metrics.density * it).toInt()
        } ?: context.resources.getDimensionPixelSize(R.dimen.inline_media_padding_top)
        val bottomPadding = contentItem.bottomPadding?.let {
            val metrics = context.resources.displayMetrics
            (metrics.density * it).toInt()
        } ?: context.resources.getDimensionPixelSize(R.dimen.inline_media_padding_bottom)
        view.setPadding(view.paddingLeft, topPadding, view.paddingRight, bottomPadding)

        // Tapping the overlay reports the image URL to onImageClickListener, and empty URLs are
        // ignored.
        inlineMediaView.overlayView.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View) {
                if (!TextUtils.isEmpty(imageUrl))
                    notifyImageClicked(imageUrl)
            }
        })
        // An image with a hyperlink opens that link, a zoomable one shows the double-tap overlay,
        // and the rest are not clickable.
        if ( hasLink && !TextUtils.isEmpty(hyperLink)) {
            view.setOnClickListener(MediaOnClickListener(mediaItem!!))
        } else if (mediaItem != null && mediaItem.suppressZoom.not()) {
            view.setOnClickListener(DoubleTapOverlayListener(inlineMediaView))
        } else {
            view.setOnClickListener(null)
        }
        return inlineMediaView
    }

    /**
     * Playable media row shown as a still image with a caption prefixed by the caption label; a
     * tap tracks the video and opens it full screen in NativeFullVideoActivity. Upscaling is
     * turned on only for YouTube or Vimeo hosts that request it.
     */
    private fun getPlayableMediaView(position: Int, convertView: View?, layoutId: Int): InlineMediaView? {
        var inlineMediaView: InlineMediaView
        // A recycled InlineMediaView has its content reset; any other class is replaced by the
        // given layout.
        if (convertView is InlineMediaView) {
            inlineMediaView = convertView
            inlineMediaView.resetContent()
        } else {
            inlineMediaView = layoutInflater.inflate(layoutId, null) as InlineMediaView
        }
        val contentItem = getItem(position) as? PlayableMediaContentItem
        var imageUrl : String? = null
        var videoCaption: CharSequence = ""
        val videoData = contentItem?.videoData
        if (videoData != null) {
            if (videoData.videoImage != null) {
                imageUrl = videoData.videoImage
            }
            if (videoData.videoCaption != null) {
                videoCaption = videoData.videoCaption!!
            }
            // Upscaling is only turned on here; it is never switched off for a recycled view.
            if (videoData.upScale
                    && (VideoSource.YOUTUBE.name.equals(videoData.videoHost, ignoreCase = true) || VideoSource.VIMEO.name.equals(videoData.videoHost, ignoreCase = true))) {
                inlineMediaView.setUpScale(true)
            }
        }
        // Every caption gets the label prefix, so getCaption never returns null for this row.
        val prefix = context.getString(R.string.video_caption_label) + ": "
        if (imageUrl != null && imageUrl.isNotEmpty()) {
            if ( videoData != null ) {
                // Space is reserved only when both preview dimensions are positive.
                if (videoData.previewWidth > 0 && videoData.previewHeight > 0)
                    inlineMediaView.setImageReservedSpace(videoData.previewWidth, videoData.previewHeight)
            }
            inlineMediaView.setImageUrl(imageUrl, RainbowApplication.getInstance().animatedImageLoader, true)
        }
        val caption = getCaption(videoCaption.toString(), prefix)

        if (caption != null) {
            inlineMediaView.setCaptionText(caption)
        }

        // The click reads the item again at tap time and does nothing without video data.
        inlineMediaView.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View) {
                val videoData = contentItem?.videoData
                if ( videoData != null ) {
                    Measurement.trackWithTrackingInfo(Measurement.getMeasurementMap(), videoData.trackingInfo, context, null, sectionTitle)
                    val intent = Intent(context, NativeFullVideoActivity::class.java)
                    intent.putExtra(NativeFullVideoActivity.VideoInfoExtraParamName, videoData.toFullVideoActivityInfo(null))
                    context.startActivity(intent)
                }
            }
        })

        return inlineMediaView
    }

    /**
     * Prepare a final caption built from the original HTML text and the caption label,
     * or null when both are empty.
     */
    private fun getCaption(originalTextString: String?, labelPrefix: String?): CharSequence? {
        // Converts HTML caption text into styled spans and places the optional label before it in
        // the label style. Returns null when both are empty, and turns any links into clickable
        // spans. Example: label "Video: " with "<b>Hi</b>" gives "Video: Hi" with two style spans.
        var img_top: Spanned? = null
        if ( originalTextString != null && !originalTextString.isEmpty() ) {
            img_top = Html.fromHtml(originalTextString)
        }
        val builder = SpannableStringBuilder()
        // HTML that renders to nothing, such as "<p></p>", counts as empty.
        if (img_top != null && img_top.isNotEmpty() ) {
            val position = builder.length
            builder.append(img_top)
            builder.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(R.style.article_image_caption)), position, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // The label is inserted at 0, so the caption's style span shifts right with it.
        if (labelPrefix != null) {
            builder.insert(0, labelPrefix)
            builder.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(R.style.footnote_label)), 0, labelPrefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // With neither text nor label there is no caption, and callers leave their caption view
        // unchanged.
        if (builder.isEmpty()) {
            return null
        }

        // Caption links go through the same analyser path as body links.
        val links = builder.getSpans(0, builder.length, URLSpan::class.java)
        if (links != null) for (link in links) {
            makeLinkClickable(builder, link)
        }

        return builder
    }

    /**
     * Wires the open and close button of a non-phone embedded story. Opening fetches the story
     * once, builds its child rows with contentItemFilter, adds a divider and splices them in after
     * the parent, then marks it open, refreshes and tracks the navigation. Closing is refused
     * while a request is still in flight.
     */
    private fun setupEmbeddedListener(convertView: EmbeddedArticleView, embeddedParentItem: EmbeddedParentViewHolder, listView: ExpandingFlowableListView?) {
        convertView.setOpenClickListener(object:View.OnClickListener {
            override fun onClick(v: View) {
                // isOpen is the only state the button relies on, and it is toggled only after the
                // splice or removal has finished.
                if (!embeddedParentItem.isOpen) {
                    // A non-null request means a fetch is already running, so repeated taps do not
                    // start another one.
                    if (embeddedParentItem.contentRequest == null) {
                        // The response arrives on the main thread through Volley, so the adapter
                        // state below is changed on the UI thread.
                        embeddedParentItem.contentRequest = NativeArticleRequest(embeddedParentItem.url, Response.Listener<NativeContent> {

                            val embeddedContent = it
                            // Children are built only once per holder and reused on later
                            // openings, so closing and reopening skips the rebuild but still
                            // fetches the article again.
                            if (embeddedParentItem.children==null) {
                                val children = getContentItemsFromArticle(embeddedContent.getItems(), false, this@ArticleContentAdapter.contentItemFilter)
                                embeddedParentItem.children = children

                                // The divider is the last child, so a rule row separates the
                                // embedded story from the rest of the host article.
                                children.add(EmbeddedArticleDivider())
                                embeddedParentItem.omnitureData = embeddedContent.omniture
                            }
                            // The list animates the rows being added, keyed by item ids.
                            if (listView !=null) {
                                listView.animateChangedAdapterContents(getItemIds(embeddedParentItem.children!!),null)
                            }

                            // These become the targets of closeEmbeddedArticle() and the close
                            // bar.
                            openEmbeddedParentItem = embeddedParentItem
                            openEmbeddedParent = listView

                            // Inserting also gives the children ids and marks them as open rows,
                            // which gives them the embedded background.
                            insertEmbeddedContent(embeddedParentItem)

                            // The parent row's id is recorded as open too, once.
                            if ( openEmbeddedParentItem?.let { openEmbeddedContentIds.contains(getItemId(it)) } == false ) {
                                openEmbeddedParentItem?.let { openEmbeddedContentIds.add(getItemId(it)) }
                            }

                            convertView.setOpenCloseButton(true)
                            embeddedParentItem.isOpen = true
                            // count must follow the list size before the refresh, or the list
                            // would not see the new rows.
                            count = contentItems!!.size
                            embeddedParentItem.contentRequest = null
                            this@ArticleContentAdapter.notifyDataSetChanged()
                            val trackingInfo = TrackingInfo()
                            trackingInfo.pageName = embeddedParentItem.url
                            trackingInfo.contentAuthor = embeddedParentItem.byline
                            // omnitureData!! requires the fetched article to carry tracking data;
                            // the tracking result, when one is returned, is also sent to
                            // mongoDbTrack.
                            Measurement.trackNavigation(context, "embedded", if ((Utils.isPhone(context))) "page-load" else "article", embeddedParentItem.omnitureData!!.contentSubsection, embeddedParentItem.omnitureData!!.pageName, embeddedParentItem.omnitureData!!.contentType, "", null, null, false)?.let { Measurement.mongoDbTrack(embeddedParentItem.url, it) }

                        }
                        , Response.ErrorListener {
                            // On failure the request is cleared so a later tap can try again;
                            // nothing else changes.
                            embeddedParentItem.contentRequest = null
                            Log.w("ArticleContentAdapter", String.format("onErrorResponse(VolleyError=%s) or bad article link %s", it.message, embeddedParentItem.url))
                        })
                        // The request is stored on the holder before being queued, so the
                        // in-flight check above sees it straight away.
                        RainbowApplication.getInstance().requestQueue.add(embeddedParentItem.contentRequest)
                    }
                } else {
                    // Closing waits until no request is running, so a late response cannot
                    // reinsert rows that were just removed.
                    if (embeddedParentItem.contentRequest == null) {
                        closeEmbeddedArticle(embeddedParentItem, listView)
                        convertView.setOpenCloseButton(false)
                        embeddedParentItem.isOpen = false
                    }
                }
            }
        })
    }

    /**
     * Phone embedded cards: "read" opens the story in EmbededContentActivity (flagged as a
     * backstory when asked) after tracking the navigation, and "share" shares the host article.
     * Either button may be missing from the layout.
     */
    private fun setupEmbeddedPhoneListener(linkViewId: Int, shareViewId: Int, convertView: View, embeddedParentItem: EmbeddedParentViewHolder, backStory : Boolean) {
        val openLink = convertView.findViewById<View>(linkViewId)
        val shareLink = convertView.findViewById<View>(shareViewId)
        openLink?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(context, EmbededContentActivity::class.java)
                intent.putExtra(EmbededContentActivity.ContentUrlParam, embeddedParentItem.url)
                intent.putExtra(EmbededContentActivity.HeadlineParam, embeddedParentItem.headline)
                // Only backstories set the flag; for others the extra is left out rather than set
                // to false.
                if (backStory) {
                    intent.putExtra(EmbededContentActivity.BackStoryParam, true)
                }
                val trackingInfo = TrackingInfo()
                trackingInfo.pageName = embeddedParentItem.url
                trackingInfo.contentAuthor = embeddedParentItem.byline
                // The navigation type is "backstory" or "collection"; the tracking result, when
                // present, is also recorded under the story URL.
                Measurement.trackNavigation(context, "embedded", if ((backStory)) "backstory" else "collection", sectionTitle, embeddedParentItem.headline, "article", "", null, null, false)?.let { Measurement.mongoDbTrack(embeddedParentItem.url, it) }

                context.startActivity(intent)
            }
        })
        shareLink?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // article!! requires the host article to be set. The source URL wins over the
                // share URL, and the host article is shared with the embedded headline.
                val originalUrl = article!!.shareUrl
                val possibleSourceUrl = article!!.sourceUrl
                val url: String?
                url = if ( !TextUtils.isEmpty(possibleSourceUrl)) possibleSourceUrl else originalUrl
                // With neither URL present a remote error is logged and a toast is shown instead
                // of an empty share.
                if (TextUtils.isEmpty(url)) {
                    RemoteLog.e("Unable to share article, missing url", context)
                    Toast.makeText(context, "Unable to share article at this time.", Toast.LENGTH_SHORT).show()
                } else
                    Utils.share(context, url, embeddedParentItem.headline, context.getString(R.string.share_headline),
                            getArticle(), false, sectionTitle)
            }
        })
    }

    /**
     * Collects the row ids of the given items, skipping unregistered ones (-1); the list uses them
     * to animate rows in or out.
     */
    private fun getItemIds(contentItems: List<Any>): Set<Long> {
        val ids = HashSet<Long>(contentItems.size)
        for (i in contentItems) {
            val id = getItemId(i)
            // Ids start at 0, so the check only drops the -1 returned for items missing from
            // idMap.
            if (id >= 0) {
                ids.add(id)
            }
        }
        return ids
    }

    /**
     * Closes the embedded article opened last and pauses all inline content; it does nothing
     * unless both the parent and its list are known.
     */
    fun closeEmbeddedArticle() {
        if ( openEmbeddedParentItem != null && openEmbeddedParent != null ) {
            closeOutEmbeddedContent(openEmbeddedParentItem!!, openEmbeddedParent!!, false, false)
            pauseAllInlineContent()
        }
    }

    /**
     * Closes the open gallery, passing adjustOverride and cancelScrollAnimation through to
     * closeOutEmbeddedContent; it does nothing unless both gallery fields are set.
     */
    fun closeEmbeddedGallery(adjustOverride: Boolean, cancelScrollAnimation: Boolean) {
        if ( openEmbeddedGalleryParentItem != null && openEmbeddedGalleryParent != null ) {
            closeOutEmbeddedContent(openEmbeddedGalleryParentItem!!, openEmbeddedGalleryParent!!,adjustOverride, cancelScrollAnimation)
            pauseAllInlineContent()
        }
    }

    /**
     * Removes an open embed's child rows and puts the list back in order: it hides the matching
     * close bar, forgets the parent's open id, refreshes and scrolls. With adjustOverride it
     * scrolls to the row after the parent; otherwise it scrolls back to the parent, three rows
     * earlier for a gallery so its previews show. The close is tracked as "gallery-close" for
     * articles and galleries alike.
     */
    fun closeOutEmbeddedContent(embeddedParentItem: EmbeddedParentViewHolder, listView: ExpandingFlowableListView?, adjustOverride: Boolean, cancelScrollAnimation: Boolean) {
        val isGallary = embeddedParentItem is EmbeddedParentGalleryViewHolder
        // Only embedded articles animate their removal, and children!! requires them to have been
        // loaded.
        if (listView != null && !isGallary) {
            listView.animateChangedAdapterContents(null, this.getItemIds(embeddedParentItem.children!!))
        }
        // Rows are removed after the animation has been told their ids and before count is
        // updated.
        removeEmbeddedContent(embeddedParentItem)
        // The gallery and article close bars are separate, and only the matching one is hidden.
        if ( parentFragment != null ) {
            if (isGallary) {
                parentFragment!!.setGalleryCloseBarVisibility(false)
            } else
                parentFragment!!.setCloseBarVisibility(false)
        }

        // Only the parent's id is removed from the open set here.
        if (isGallary) {
            if (openEmbeddedGalleryContentIds.contains(this.getItemId( embeddedParentItem))) {
                openEmbeddedGalleryContentIds.remove(getItemId(embeddedParentItem))
            }
        } else {
            if (openEmbeddedContentIds.contains(this.getItemId( embeddedParentItem))) {
                openEmbeddedContentIds.remove(getItemId(embeddedParentItem))
            }
        }
        // The flag is cleared before the refresh, so rebinding shows a closed button.
        embeddedParentItem.isOpen = false
        // Keeps count in step with the shortened list before the refresh.
        count = contentItems!!.size
        notifyDataSetChanged()

        // Scrolling is skipped when the caller cancels the scroll animation or when there is no
        // fragment.
        if (parentFragment != null && !cancelScrollAnimation) {

            if (adjustOverride) {
                // For example, a parent at index 7 scrolls to row 8, clamped to the last row; a
                // parent that is no longer in the list (index -1) gives 0 and no scroll.
                val overrideItemId = contentItems!!.indexOf(embeddedParentItem) + 1
                if (overrideItemId > 0)
                    parentFragment!!.scrollToListItem(Math.min(overrideItemId, contentItems!!.size - 1))
            } else {
                // The position was stored when the parent was last bound in an expanding list.
                var embeddedParentItemPosition = embeddedParentItem.position
                // Moving back three rows brings the preview images into view; for example a
                // gallery bar at 12 scrolls to 9, and positions below 3 clamp to 0.
                if (isGallary) embeddedParentItemPosition -= 3
                val overrideItemId = Math.max(embeddedParentItemPosition, 0)
                parentFragment!!.scrollToListItem(overrideItemId)
            }
        }

        // Tracked for every close, including embedded articles.
        Measurement.trackInlineGallery(context, "embedded", "collection", sectionTitle, embeddedParentItem.url, "gallery-close")

    }

    fun getArticle(): NativeContent? {
        return article
    }

    /**
     * Replaces the whole article: builds rows from its items with header items and footer rows
     * included, then resets counting, ids and open-embed state, and refreshes. parentFragment must
     * be set first, since building the footer dereferences it.
     */
    fun setArticle(nativeContent: NativeContent) {
        this.article = nativeContent
        // Get items from article
        this.contentItems = getContentItemsFromArticle(nativeContent.items, true, null)
        // count is set from the new list before the refresh reads it.
        this.count = contentItems!!.size
        // Ids restart at 0, so an id from a previous article may now belong to a different item.
        this.nextId = 0

        // The lock on idMap matches getItemId and populateItemIds.
        synchronized(idMap) {
            idMap.clear()
            populateItemIds(contentItems!!, false, false)
        }

        // Open-embed state from the previous article is dropped, so no rows of the new article
        // start tinted.
        synchronized(openEmbeddedContentIds) {
            openEmbeddedContentIds.clear()
        }

        synchronized(openEmbeddedGalleryContentIds) {
            openEmbeddedGalleryContentIds.clear()
        }

        // The refresh also re-reads night mode.
        notifyDataSetChanged()
    }

    /**
     * Binds the non-phone embedded story card: deck, headline, upper-cased byline with an optional
     * date, and an image with reserved space when its size is known. The open and close listener
     * is attached only inside an ExpandingFlowableListView. The row's item must be an
     * EmbeddedParentViewHolder.
     */
    private fun getEmbeddedView(position: Int, convertView: View?, parent: ViewGroup?): EmbeddedArticleView {

        val embeddedParentViewHolder: EmbeddedParentViewHolder? =
            if (getItem(position) is EmbeddedParentViewHolder)
                getItem(position) as EmbeddedParentViewHolder
            else
                null

        // The holder is dereferenced with !! below, so a row of another type throws and the
        // getView catch shows the fallback.
        val imageURL = if (embeddedParentViewHolder != null)
            embeddedParentViewHolder!!.imageURL
        else
            null
        // A recycled EmbeddedArticleView is reused and reset; anything else is replaced by a
        // freshly inflated card.
        val embeddedView =
            if (convertView is EmbeddedArticleView)
                convertView
            else
                layoutInflater.inflate(
                    2131493003,
                    parent,
                    false
                ) as EmbeddedArticleView

        // Content is cleared before every bind so a reused card never shows another story.
        embeddedView.resetViewContent()
        embeddedView.setUpscale(embeddedParentViewHolder!!.upscale)

        // The position stored here is what closeOutEmbeddedContent scrolls back to.
        if (parent is ExpandingFlowableListView) {
            (getItem(position) as EmbeddedParentViewHolder).position = position

            setupEmbeddedListener(
                embeddedView,
                getItem(position) as EmbeddedParentViewHolder,
                parent
            )

        }

        // The button follows the holder's open flag, so a recycled card shows the right state.
        embeddedView.setOpenCloseButton(embeddedParentViewHolder != null && embeddedParentViewHolder!!.isOpen)

        // The deck is plain text and the headline is HTML; both get style spans, and the headline
        // also gets a fixed absolute size.
        val deckString = embeddedParentViewHolder?.deck
        if (deckString != null) {
            val spannableDeck = SpannableString(deckString)
            spannableDeck
                .setSpan(
                    TextAppearanceFabric.initGlobalFontAdjustmentSpan(
                        context,
                        themeHelper.resolveResource(2131886736)
                    ), 0, spannableDeck.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            embeddedView.setDeckText(spannableDeck)
        } else {
            embeddedView.setDeckText(null)
        }

        val headlineString = embeddedParentViewHolder?.headline
        if (headlineString != null) {
            val spannableHead = SpannableString.valueOf(Html.fromHtml(headlineString))
            spannableHead
                .setSpan(
                    TextAppearanceFabric.initGlobalFontAdjustmentSpan(
                        context,
                        themeHelper.resolveResource(2131886738)
                    ), 0, spannableHead.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            // The absolute size span is added after the style span, so its size takes effect over
            // any size in the style.
            spannableHead.setSpan(
                AbsoluteSizeSpan(
                    context.resources
                        .getDimensionPixelSize(2131165309)
                ), 0,
                spannableHead.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            embeddedView.setHeadlineText(spannableHead)
        } else {
            embeddedView.setHeadlineText(null)
        }

        val byline = embeddedParentViewHolder?.byline
        // The date is the host article's publish time, not the embedded story's.
        val published: Date? = if (article == null) null else article!!.published
        // Phones always show it; other devices only when the article sets isShowdisplaydate.
        val showPublishedDate = published != null && (Utils.isPhone(context) || article!!.isShowdisplaydate)

        // With neither byline nor date, the byline text is cleared.
        if (byline != null || showPublishedDate) {
            val bylineSb = SpannableStringBuilder()
            if (byline != null) {
                bylineSb.append(byline.uppercase())
            }
            if (showPublishedDate) {
                if (bylineSb.isNotEmpty()) {
                    bylineSb.append(" | ")
                }
                bylineSb.append(publishedDateFormatter.format(published!!).uppercase())
            }

            bylineSb.setSpan(
                TextAppearanceFabric.initGlobalFontAdjustmentSpan(
                    context,
                    themeHelper.resolveResource(2131886734)
                ), 0, bylineSb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            embeddedView.setBylineText(bylineSb)
        } else {
            embeddedView.setBylineText(null)
        }

        // Reserved space is set only when both dimensions are positive.
        if (imageURL != null) {
            embeddedView.setImageUrl(
                imageURL,
                RainbowApplication.getInstance().animatedImageLoader
            )
            val imageWidth = embeddedParentViewHolder.imageWidth
            val imageHeight = embeddedParentViewHolder.imageHeight
            if (imageHeight != null && imageHeight > 0 && (imageWidth != null) && (imageWidth > 0)) {
                embeddedView.setImageReservedSpace(imageWidth, imageHeight)
            }
        } else {
            // Without an image the URL is cleared and the reserved space is set to 0 × 0 so the
            // card does not keep an old image's box.
            embeddedView
                .setImageUrl(null, RainbowApplication.getInstance().animatedImageLoader)
            embeddedView.setImageReservedSpace(0, 0)
        }

        return embeddedView
    }

    /**
     * @param embeddedParentItemViewHolder Item holder for EmbeddedItem
     * @return contentItems added to the list
     */
    fun insertEmbeddedContent(embeddedParentItemViewHolder: EmbeddedParentViewHolder): List<Any> {
        // Splices the holder's children into contentItems right after the holder and registers
        // them as open rows, as gallery rows when the holder is a gallery; returns the children.
        // Children must be loaded and the holder must be in the list; indexOf -1 would insert them
        // at the top.
        val parentPosition = contentItems!!.indexOf(embeddedParentItemViewHolder)

        // Children are inserted in place, so every row after the parent shifts down by their
        // number; callers update count afterwards.
        contentItems!!.addAll(
            parentPosition + 1,
            embeddedParentItemViewHolder.children!!
        )

        // Items already in idMap keep their ids and are not re-marked, so reopening the same
        // children reuses the same ids.
        populateItemIds(
            embeddedParentItemViewHolder.children!!, true, embeddedParentItemViewHolder is EmbeddedParentGalleryViewHolder
        )
        return embeddedParentItemViewHolder.children!!
    }

    /**
     * Removes the holder's children that follow it in contentItems, walking down from the last
     * index so earlier indices are not shifted by the removals. The last index is clamped to the
     * end of the list.
     */
    private fun removeEmbeddedContent(embeddedParentViewHolder: EmbeddedParentViewHolder?) {
        if (embeddedParentViewHolder == null) {
            return
        }
        // Assumes the children sit directly after the parent, where insertEmbeddedContent put
        // them.
        val parentPosition = contentItems!!.indexOf(embeddedParentViewHolder)

        val items = contentItems
        if (items.isNullOrEmpty()) {
            return
        }

        // For example, a parent at 4 with 3 children removes rows 7, 6 and 5 in that order.
        val lastPosition = Math.min(
            parentPosition + embeddedParentViewHolder!!.children!!.size,
            items.size - 1
        )

        for (x in lastPosition downTo parentPosition + 1) {
            items.removeAt(x)
        }


    }

    /**
     * Gives each new item the next id and, for opened embeds, records that id in the article or
     * gallery open set. Items already present are skipped, so ids stay stable across repeated
     * inserts. Runs under the idMap lock.
     */
    private fun populateItemIds(
        items: Collection<Any>,
        isOpenEmbeddedViewHolder: Boolean,
        isGallery: Boolean
    ) {
        synchronized(idMap) {
            for (item in items) {
                // Lookup uses equals and hashCode, so two equal items share one id.
                if (idMap.containsKey(item)) {
                    continue
                }
                // store which items belong to open embedded view holders
                if (isOpenEmbeddedViewHolder) {
                    // The id is recorded as open before it is assigned, which is why nextId is
                    // checked here and not the item's id.
                    if (!isGallery && !openEmbeddedContentIds.contains(nextId)) {
                        openEmbeddedContentIds.add(nextId)
                    } else if (isGallery && !openEmbeddedGalleryContentIds.contains(nextId)) {
                        openEmbeddedGalleryContentIds.add(nextId)
                    }
                }
                // Post-increment: the item gets the current value and the counter moves on.
                idMap[item] = nextId++

            }
        }
    }

    /**
     * Turns raw article items into rows. Consecutive paragraphs and list entries are gathered in
     * builder and emitted as styled SpannableStrings. Media, quotes, embeds, social posts and
     * galleries become row objects, which close any pending text first. A "STORY_GAP" marker is
     * placed after the header items, and with addFooter a carousel, the optional promo and the
     * tagline are appended. Runs under the builder lock because builder and the block info are
     * shared.
     */
    internal fun getContentItemsFromArticle(
        articleItems: Array<Item?>?,
        addFooter: Boolean,
        itemFilter: FilterList.ItemFilter<Any>?
    ): MutableList<Any> {

        // The lock covers builder, currentTextBlockInfo and lastItemFloated, which all carry state
        // between loop passes.
        synchronized(builder) {
            // Rows are collected in a FilterList built with the given filter; the embedded-article
            // path passes contentItemFilter.
            val currentWorkingList = FilterList<Any>(itemFilter)
            builder.clear()
            // Floating state is reset so a float from a previous build cannot make the first
            // paragraph flow.
            lastItemFloated = false

            val length = articleItems?.size ?: 0
            var added = 0

            var firstStoryItemIndex = -1

            // added adjusts the header lookup below for gallery previews, which add rows without
            // matching article items one to one.
            for (index in 0 until length) {
                val counter = articleItems!![index]
                var newItem: Any? = null
                // Null items are skipped. Without addFooter, header items are dropped too, so
                // embedded articles never repeat their own header.
                if (counter == null || !addFooter && counter.isHeader) {
                    continue
                }
                // getTypeForItem decides how each raw item is handled; types not listed are
                // ignored.
                when (itemEnumirator.getTypeForItem(counter)) {
                    // Image: pending text is closed first so the image gets its own row, followed
                    // by a MediaContentItem that carries placement, width and paddings.
                    2 -> {

                        // close out the previous text view
                        closeOutTextView(currentWorkingList)

                        val nativePlayableMedia = counter as GenericImage

                        val placement = nativePlayableMedia.placement
                        val widthFactor = nativePlayableMedia.widthFactor

                        val topPadding = counter.topPadding
                        val bottomPadding = counter.bottomPadding
                        newItem = MediaContentItem(
                            placement,
                            nativePlayableMedia,
                            null,
                            widthFactor,
                            topPadding,
                            bottomPadding
                        )
                        currentWorkingList.add(newItem)
                    }
                    // Paragraph. Plain-text mime content is used as is and HTML is converted, with
                    // missing content becoming empty. Paragraphs are joined with "\n". Just after
                    // a floated item an extra "\n" is added and up to five paragraphs are gathered
                    // in one text row that can wrap around the float; a change of subtype inside
                    // that run only closes the styled block, not the row. Otherwise the pending
                    // text is emitted and this paragraph starts a new row.
                    3 -> {
                        // Add the new line to the previous text block (if there
                        // is one)
                        val htmlItem = counter as SanatizedHtmlItem
                        val htmlContent =
                            if ("text/plain" == htmlItem.mime)
                                htmlItem.content
                            else
                                (if (htmlItem.content == null) ""
                                else Html.fromHtml(htmlItem.content))
                        val subType = htmlItem.subType

                        // Separator from the previous paragraph in the same pending text.
                        if (builder.isNotEmpty()) {
                            builder.append("\n")
                        }

                        if (lastItemFloated) {
                            builder.append("\n")
                        }

                        // paragraphCount is raised only while a float is active; for example after
                        // a floated image, paragraphs 1 to 5 join one row and the sixth closes it
                        // and starts again.
                        if (lastItemFloated && ++currentTextBlockInfo.paragraphCount <= 5) {
                            if (!TextUtils.equals(subType, currentTextBlockInfo.type)) {
                                closeOutLastTextBlock(builder)
                            }
                        } else {
                            closeOutTextView(currentWorkingList)
                        }

                        // Start a new text block
                        if (currentTextBlockInfo.type == null) {
                            // The subtype and start offset of a new block are recorded only when
                            // no block is pending.
                            currentTextBlockInfo.type = subType
                            currentTextBlockInfo.start = builder.length
                        }
                        builder.append(htmlContent)
                    }
                    // Item types kept as they are in their own row; pending text is closed first.
                    9, 10, 11, 15, 16, 18, 20, 23 -> {
                        closeOutTextView(currentWorkingList)
                        newItem = counter
                        currentWorkingList.add(newItem)
                    }
                    // Gallery: up to three images become ordinary MediaContentItem preview rows,
                    // and the gallery holder row follows only when there are more than three
                    // images. The holder is kept in newItem either way, so the floating state
                    // below is still updated.
                    8 -> {
                        closeOutTextView(currentWorkingList)
                        val galleryItem = counter as GalleryItem

                        val newGalleryItem = EmbeddedParentGalleryViewHolder(galleryItem)

                        // Previews use at most the first three images
                        var previewItems: LinkedList<Any>? = null
                        // Attached images are converted to ImageItem entries first; null entries
                        // are skipped.
                        if (galleryItem.images != null) {
                            val imageItems = imagesToItems(galleryItem.images)
                            previewItems = LinkedList<Any>()

                            if (imageItems != null) {
                                // At most three previews; for example a gallery of 10 images adds
                                // 3 preview rows and then the holder.
                                val size = Math.min(3, imageItems.size)
                                for (i in 0 until size) {
                                    val aamcImage = imageItems[i] as GenericImage?
                                    if (aamcImage != null) {
                                        previewItems.add(
                                            MediaContentItem(
                                                aamcImage.placement,
                                                aamcImage,
                                                null,
                                                aamcImage.widthFactor
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        // Preview rows count as added rows for the header-gap lookup below.
                        if (previewItems != null) {
                            added += previewItems.size
                            currentWorkingList.addAll(previewItems)
                        }

                        // the gallery holder is only listed when there are more than three images
                        if (galleryItem.images == null || galleryItem.images.size <= 3) {
                            // With three or fewer images the holder is not listed, since every
                            // image is already shown; added is reduced by one for it all the same.
                            newItem = newGalleryItem
                            added--
                        } else {
                            newItem = newGalleryItem
                            currentWorkingList.add(newItem)
                        }
                    }
                    // Pull quote: its placement string becomes the float type held by
                    // PullQuoteItem.
                    12 -> {
                        closeOutTextView(currentWorkingList)
                        val position = (counter as PullQuote).placement
                        newItem = PullQuoteItem(position, counter)
                        currentWorkingList.add(newItem)
                    }
                    // Backstory: wrapped in its embedded holder, which normalises blank fallback
                    // fields.
                    13 -> {
                        closeOutTextView(currentWorkingList)
                        val backstoryItem = counter as BackstoryItem
                        newItem = EmbeddedBackstoryViewHolder(backstoryItem)
                        currentWorkingList.add(newItem)
                    }
                    // Embedded story: wrapped in a holder that loads its content when opened.
                    14 -> {
                        closeOutTextView(currentWorkingList)
                        val embeddedItem = counter as EmbeddedItem
                        newItem = EmbeddedParentViewHolder(embeddedItem)
                        currentWorkingList.add(newItem)
                    }
                    // Animated video: added only when both the thumbnail and the media URL are
                    // present; otherwise it is silently dropped.
                    17 -> {

                        // Close out the previous text view
                        closeOutTextView(currentWorkingList)
                        val nativePlayableMedia = counter as AnimatedVideoItem

                        // Only add animated video that has both a thumbnail and media URL
                        if (nativePlayableMedia.imageURL != null && nativePlayableMedia.imageURL.isNotEmpty() && !TextUtils
                                .isEmpty(nativePlayableMedia.mediaURL)
                        ) {
                            // The placement read here is not passed on; the row takes placement
                            // and width from the VideoData instead.
                            val placement = nativePlayableMedia.placement
                            val bottomPadding = counter.bottomPadding
                            val topPadding = counter.topPadding
                            val videoData = VideoData.getAnimatedVideoData(nativePlayableMedia)
                            newItem = InlinePlayableMediaContentItem(
                                videoData,
                                bottomPadding,
                                topPadding
                            )
                            currentWorkingList.add(newItem)
                        }
                    }
                    // Video: items without a media URL are dropped. PostTV-hosted videos become
                    // inline player rows and others become tap-to-open playable rows with
                    // placement and width.
                    5 -> {

                        // Close out the previous text view
                        closeOutTextView(currentWorkingList)
                        val nativeVideoItem = counter as VideoItem

                        if (!TextUtils.isEmpty(nativeVideoItem.mediaURL)) {
                            val placement = nativeVideoItem.placement
                            val bottomPadding = counter.bottomPadding
                            val topPadding = counter.topPadding
                            // Host matching ignores case.
                            if (nativeVideoItem.host != null && nativeVideoItem.host!!
                                    .equals(VideoSource.POSTTV.name, true)) {
                                val videoData = VideoData.getVideoData(nativeVideoItem)
                                newItem = InlinePlayableMediaContentItem(
                                    videoData,
                                    bottomPadding,
                                    topPadding
                                )
                            } else {
                                val videoData = VideoData.getVideoData(nativeVideoItem)
                                val widthFactor = nativeVideoItem.widthFactor
                                newItem = PlayableMediaContentItem(placement, videoData, widthFactor)
                            }

                            currentWorkingList.add(newItem)
                        }
                    }
                    // Tweet: a tweet with video carries its VideoData; any other tweet gets an
                    // empty ImageData so the row type stays the same.
                    7 -> {
                        closeOutTextView(currentWorkingList)
                        val tweetItem = counter as TweetItem
                        if (tweetItem != null && tweetItem.content != null && tweetItem.isTweetVideo()) {
                            val videoData = VideoData.getVideoData(tweetItem)
                            newItem = TwitterContentItem(null, videoData, tweetItem)
                        } else {
                            newItem = TwitterContentItem(tweetItem)
                        }
                        currentWorkingList.add(newItem)
                    }
                    // Instagram: video posts carry VideoData; photos carry an ImageData with the
                    // title as caption and the URL and size from the item.
                    6 -> {
                        closeOutTextView(currentWorkingList)
                        val instagramItem = counter as InstagramItem
                        if (isInstagramVideo(instagramItem)) {
                            val videoData = VideoData.getVideoData(instagramItem)
                            newItem = InstagramContentItem(
                                null,
                                videoData,
                                instagramItem
                            )
                        } else {
                            val imageData = ImageData()
                            if (instagramItem.content != null)
                                imageData.imageCaption = instagramItem.content.title
                            imageData.imageUrl = instagramItem.imageURL
                            imageData.imageWidth = instagramItem.imageWidth
                            imageData.imageHeight = instagramItem.imageHeight
                            newItem = InstagramContentItem(
                                null,
                                imageData,
                                instagramItem
                            )
                        }
                        currentWorkingList.add(newItem)
                    }
                    // Facebook items are added unchanged as their own row.
                    21 -> {
                        closeOutTextView(currentWorkingList)
                        val facebookItem = counter as FacebookItem
                        if (null != facebookItem) {
                            currentWorkingList.add(facebookItem)
                        }
                    }
                    // Podcast items are added unchanged as their own row.
                    22 -> {
                        closeOutTextView(currentWorkingList)
                        val podcastItem = counter as PodcastItem
                        currentWorkingList.add(podcastItem)
                    }
                    // List item: joined into the pending text much like a paragraph, with each
                    // entry formatted using the list style span. Unlike paragraphs there is no
                    // five-paragraph limit while a float is active.
                    19 -> {
                        val listItem = counter as ListItem
                        val listContent = listItem.content
                        val subType = listItem.subType

                        // Newline separators follow the same rules as for paragraphs.
                        if (builder.isNotEmpty()) {
                            builder.append("\n")
                        }

                        if (lastItemFloated) {
                            builder.append("\n")
                        }

                        // Without a float the pending text row is closed; with a float, only a
                        // change of subtype closes the styled block.
                        if (!lastItemFloated) {
                            closeOutTextView(currentWorkingList)
                        } else if (!TextUtils.equals(subType, currentTextBlockInfo.type)) {
                            closeOutLastTextBlock(builder)
                        }

                        // Start a new text block
                        if (currentTextBlockInfo.type == null) {
                            currentTextBlockInfo.type = subType
                            currentTextBlockInfo.start = builder.length
                        }

                        // Lists without content add only the separator newlines.
                        if (listContent != null) {

                            val style = themeHelper.resolveResource(2131886776)

                            val globalFontAdjustmentSpan: GlobalFontAdjustmentSpan =
                                TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, style)

                            for (i in listContent.indices) {
                                builder.append(listItem.getFormattedItem(i, globalFontAdjustmentSpan))
                            }
                        }
                    }
                    else -> {
                    }
                }

                // Text items leave newItem null, so the floating state carries over through a run
                // of paragraphs until closeOutTextView clears it.
                if (newItem != null) {
                    // force_float is true here, so the layout choice uses the item's own placement
                    // regardless of device configuration.
                    val floatAndWidth = resolveFloatAndWidthInfo(newItem, true)

                    // Prepare for the next pass through the loop
                    lastItemFloated = floatAndWidth.floatType != 0
                    // Only the float type is needed, so the pooled object goes back straight away.
                    floatAndWidth.recycle()
                }

                // remember the index before the first story item that follows
                // the header items
                val position = currentWorkingList.size - added - 1
                // Looks for the first non-header item right after the header items. The first
                // match fixes firstStoryItemIndex once and later items do not move it. position is
                // compared with the article item array's bounds before it is used to index it.
                if (!counter.isHeader() && currentWorkingList.size > 1 && position > 0 && position < articleItems.size &&
                    articleItems[position] != null && articleItems[position]!!.isHeader() && firstStoryItemIndex == -1
                ) {
                    // The marker is later inserted one after this index, at the current loop
                    // index.
                    firstStoryItemIndex = index - 1
                }
            }

            // The loop above could have ended with more text to add
            if (builder.isNotEmpty()) {
                // Text still pending at the end becomes the last body row.
                closeOutTextView(currentWorkingList)
            }

            // The marker is inserted only when its index falls inside the working list; otherwise
            // there is no gap row and getHeaderBreakPosition returns -1.
            if (firstStoryItemIndex >= 0) {
                val gapItemIndex = firstStoryItemIndex + 1
                if (gapItemIndex < currentWorkingList.size) {
                    currentWorkingList.add(gapItemIndex, "STORY_GAP")
                }
            }

            // Footer rows are added only for a full article with addFooter set; embedded articles
            // never get them.
            if (articleItems != null && addFooter) {
                // Phones get the carousel as a row, while tablets handle it in the fragment;
                // parentFragment!! requires the fragment to be set.
                if (!parentFragment!!.isTablet) {
                    currentWorkingList.add(CarouselHelper.Carousel())
                }

                if (shouldAddAmazonFTLoginPromo) {
                    currentWorkingList.add(AmazonFTLoginPromoModel())
                }

                currentWorkingList.add(Tagline())
            }

            // The backing list is returned and stored as contentItems, so later inserts and
            // removals edit it directly.
            return currentWorkingList.backingList
        }
    }

    /**
     * Row for media that plays, such as tweets, Instagram posts and non-PostTV videos. The video
     * constructor keeps VideoData with no image data; the image constructor keeps ImageData and
     * sets videoData to null. Either way the base class receives no GenericImage.
     */
    protected open inner class PlayableMediaContentItem : MediaContentItem {
        @JvmField
        val videoData: VideoData?

        constructor(position: String?, videoData: VideoData?, widthFactor: String?) : super(
            position,
            null,
            null,
            widthFactor
        ) {
            this.videoData = videoData
        }

        constructor(position: String?, imageData: ImageData?, widthFactor: String?) : super(
            position,
            null,
            imageData,
            widthFactor
        ) {
            // Image-only rows have no video, which is how the Instagram row type and the
            // description logic tell photos from videos.
            this.videoData = null
        }
    }

    /**
     * Instagram row; getItemViewType picks the video or photo layout from whether videoData is
     * set.
     */
    protected inner class InstagramContentItem : PlayableMediaContentItem {

        @JvmField
        val instagramItem: InstagramItem

        /**
         * Placement comes from the caller, and width is passed as null, which means default width.
         */
        constructor(position: String?, videoData: VideoData?, nativeInstagramItem: InstagramItem) : super(position, videoData, null) {
            this.instagramItem = nativeInstagramItem
        }

        constructor(position: String?, imageData: ImageData?, nativeInstagramItem: InstagramItem) : super(position, imageData, null) {
            this.instagramItem = nativeInstagramItem
        }
    }

    /**
     * Tweet row; the tweet is always kept, and videoData is set only for tweets with video.
     */
    protected inner class TwitterContentItem : PlayableMediaContentItem {
        val tweetItem: TweetItem

        constructor(position: String?, videoData: VideoData?, tweetItem: TweetItem) : super(
            position,
            videoData,
            null
        ) {
            this.tweetItem = tweetItem
        }

        /**
         * Non-video tweets get an empty placement and an empty ImageData, so they never float and
         * carry no image values.
         */
        constructor(tweetItem: TweetItem) : super("", ImageData(), null) {
            this.tweetItem = tweetItem
        }
    }

    /**
     * Builds player Video objects for the related videos in data. Reading stops at the first null
     * entry or one without a URL; entries after it stay null in the array, which has the full
     * length. Returns null when there are no related videos or the first one is unusable.
     */
    private fun extractMediaPlayerRelatedVideo(data: VideoData?): Array<Video?>? {
        // The safe call treats missing data like missing related videos.
        if (data?.relatedVideos != null) {
            var relatedVideos: Array<Video?>? = null
            val length = data.relatedVideos.size
            for (i in 0 until length) {
                // For example, with three related videos where the second has no URL, the result
                // is [video1, null, null].
                if (data.relatedVideos[i] == null || TextUtils.isEmpty(data.relatedVideos[i].videoUrl)) {
                    break
                }
                // The array is allocated only once a first valid entry is found, which is why an
                // unusable first entry gives null.
                if (relatedVideos == null) {
                    relatedVideos = arrayOfNulls(length)
                }

                val video: Video
                val builder = Video.Builder(data.relatedVideos[i].displayTitle.toString(),
                    data.relatedVideos[i].videoImage, null, data.relatedVideos[i].videoId,
                    data.relatedVideos[i].videoShareUrl,
                    data.relatedVideos[i].videoUrl)
                // Related videos play in embed mode with their own captions and ad settings,
                // linked to the host article URL when a fragment is present.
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
        // paragraphCount is reset before the empty check, so even a call with no pending text
        // restarts the five-paragraph count.
        currentTextBlockInfo.paragraphCount = 0
        val resources = context.resources

        // With no text after the block's start there is nothing to style, and the type and start
        // are left as they are.
        if (currentTextBlockInfo.start >= builder.length) {
            return
        }

        // The block type picks the style: subhead, extra or trailer, intro, blockquote,
        // correction, or the main body style for any other value including null.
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
            // Blockquotes also get an accent bar span over the same range, with thickness taken
            // from a dimension.
            builder.setSpan(BlockquoteSpan(resources.getColor(R.color.article_blockquote_accent), 1.0f,
                lineThickness), currentTextBlockInfo.start, builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            themeResId = themeHelper.resolveResource(R.style.ArticleBlockQuoteText)
        } else if ("correction" == currentTextBlockInfo.type) {
            themeResId = themeHelper.resolveResource(R.style.ArticleCorrectionText)
        } else {
            themeResId = themeHelper.resolveResource(R.style.ArticleMainText)
        }

        // The style span runs from the block start to the current end, so text appended later
        // starts a new block.
        builder.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeResId), currentTextBlockInfo.start, builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Clearing the type lets the next paragraph start a new block at the current end.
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
        // Clears the floating flag first, so the next paragraph starts a new row even when there
        // is no pending text.
        lastItemFloated = false
        // An empty builder adds no row.
        if (builder.length > 0) {
            closeOutLastTextBlock(builder)
            // The styled text is copied into an immutable row item before the shared builder is
            // cleared for the next row.
            val str = SpannableString(builder)
            builder.clear()
            parent.add(str)
        }
    }

    /**
     * Stops every inline player for good: releases the application video manager, resets each
     * player, hides it, shows GIF images again for animated videos and forgets all holders. The
     * lateinit fields are read unchecked, so only holders filled by a click are expected here.
     */
    fun terminateAllInlineVideoContent() {
        // The application's shared manager is released before the per-row players are stopped.
        RainbowApplication.getInstance().releaseVideoManager()
        if (!videoViews.isEmpty()) {
            Log.i("video", "terminating the inline videos")
            for ((_, value) in videoViews) {
                // stop is called both before and after the reset calls.
                value.mVideoView.stop()
                value.mVideoView.setCurrentVideo(null, null)
                value.mVideoView.hideControls()
                value.mVideoView.clearRunnables()
                value.mVideoView.stop()
                hideVideoView(value.mVideoView)
                // Animated videos show their GIF again when the player goes away.
                if (value.mVideoData.animated) {
                    value.mGifImage.visibility = View.VISIBLE
                }
            }
            // Clearing the map means the next tap on any video creates a new holder.
            videoViews.clear()
        }
    }

    /**
     * Stops all the playing inline videos and resets the playable range
     */
    fun pauseAllInlineVideoContent() {
        // Releases the application's video manager and resets the autoplay window so the next
        // playAllInlineContentWhenNeeded call treats every position as new.
        RainbowApplication.getInstance().releaseVideoManager()
        // With both values at 0, the next call's downward test succeeds for any position above 0.
        previousFirstPlayablePosition = 0
        previousLastPlayablePosition = 0
        if (!videoViews.isEmpty()) {
            Log.i("video", "pausing the inline videos")
            for ((_, value) in videoViews) {

                // Players showing an ad, playing or paused are stopped and hidden; idle players
                // are left as they are.
                if (value.mVideoView.isShowingAd || value.mVideoView.isPlaying || value.mVideoView.isPaused) {
                    value.mVideoView.stop()
                    hideVideoView(value.mVideoView)
                }
                // Animated videos show their GIF again.
                if (value.mVideoData.animated) {
                    value.mGifImage.visibility = View.VISIBLE
                }
                // The play arrow returns whenever the video will not autoplay on the current
                // network.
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
        // The tag is read as an Int mode: 1 makes the view invisible, 2 visible, 3 gone, and 4
        // fades it in over 500 ms. Other values are ignored.
        for (v in embededViewOverlay) {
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
        // Pauses inline videos, forgets the tracked gallery views and resets embedded overlays, in
        // that order.
        pauseAllInlineVideoContent()
        galleryViews.clear()
        closeEmbeddedContent()
    }

    /**
     * Pauses inline videos only, leaving gallery views and overlays as they are.
     */
    fun pauseAllActiveContent() {
        pauseAllInlineVideoContent()
    }

    /**
     * Autoplays inline videos whose rows fall in the top part of the visible range, starting only
     * those that have just come into the window. On WiFi only. When the last row is not visible,
     * the window covers the first 60% of the range, or of half the range when it spans six rows or
     * more. For example, rows 10 to 20 give floor(5 × 0.6) = 3, so rows 10 to 13. A zero range
     * becomes rows first to 2.
     */
    fun playAllInlineContentWhenNeeded(firstPlayablePosition: Int, lastPlayablePosition: Int) {
        var firstPlayablePositionUpdated = firstPlayablePosition
        var lastPlayablePositionUpdated = lastPlayablePosition
        // Nothing runs without registered players or off WiFi, and the previous window is left as
        // it was.
        if (context != null && !videoViews.isEmpty() && ReachabilityUtil.isOnWiFi(context)) {
            Log.i("video", "play autoPlay inline videos")
            // Range of visible positions, exclusive of the last; for example 10 to 20 gives 10.
            val visibleRange = lastPlayablePosition - firstPlayablePosition
            // A single visible row sets the window end to the fixed position 2 while the start
            // stays at firstPlayablePosition.
            if (visibleRange == 0) {
                lastPlayablePositionUpdated = 2
            } else if (lastPlayablePosition != contentItems!!.size - 1) {
                // only the upper part of the visible range may autoplay
                val bufferRange = if (visibleRange >= 6)
                    Math.floor(((visibleRange / 2 * 0.6f).toDouble())).toInt()
                else
                    Math.floor((visibleRange * 0.6f).toDouble()).toInt()
                // visibleRange / 2 is integer division, so a range of 7 gives floor(3 × 0.6) = 1
                // and a window end one row below the first.
                lastPlayablePositionUpdated = firstPlayablePosition +
                        bufferRange
            }

            // Each holder is checked against the window using the position recorded when it was
            // last played.
            for ((_, value) in videoViews) {
                val viewPosition = value.mPosition
                // A video starts only when it autoplays, is not playing and lies in the window. It
                // must also have just entered it: past the previous end while the window moves
                // down, or above the previous start while it moves up.
                if (value.mVideoView.videoViewConfig.autoPlay && !value.mVideoView.isPlaying && viewPosition >= firstPlayablePositionUpdated
                    && viewPosition <= lastPlayablePositionUpdated
                    && (lastPlayablePositionUpdated > previousLastPlayablePosition && viewPosition > previousLastPlayablePosition
                            || lastPlayablePositionUpdated < previousLastPlayablePosition && viewPosition < previousFirstPlayablePosition)
                ) {
                    value.mVideoView.visibility = View.VISIBLE
                    value.mVideoView.setVisibleInActivity(true)
                    // Ad settings are applied before every autoplay start.
                    handleAdPlayback(value.mVideoView, value.mVideoData)

                    value.mVideoView.playVideo(0)
                }
            }
            // The new window is stored for the next call's direction check.
            previousLastPlayablePosition = lastPlayablePositionUpdated
            previousFirstPlayablePosition = firstPlayablePositionUpdated
        }
    }

    /**
     * Tracks the playback events of an inline video
     */
    private fun onVideoEvent(video: PostTvVideo, type: TrackingType, value: Any?) {
        // Turns player events into analytics calls and side actions. Play start resets the
        // progress marks and pauses text-to-speech. Progress values are matched to the highest
        // mark passed, 75, 50 or 25, each sent once per play; for example 60 sends only the 50
        // mark. An error opens the fallback URL in a browser, and share opens the share sheet.
        when (type) {
            TrackingType.ON_PLAY_STARTED -> {
                // Clearing here lets the progress marks be sent again for each new playback.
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
            // Only Int values are handled; a jump from 20 straight to 80 sends the 75 mark but
            // never 25 or 50.
            TrackingType.VIDEO_PERCENTAGE_WATCHED -> {
                if (value is Int) {
                    var events: Events? = null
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
            // The video manager is released before the fallback page opens; errors without a
            // fallback URL are ignored.
            TrackingType.ON_ERROR_OCCURRED -> {
                if (!TextUtils.isEmpty(video.fallbackUrl)) {
                    RainbowApplication.getInstance().releaseVideoManager()
                    context.startActivity(Util.createWebIntent(video.fallbackUrl, context))
                }
            }
            // Share is tracked and opened only when the video has a share URL.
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
        // Narrows the reported range by skipping children at either end that are mostly off
        // screen, then tracks the inline promo the first time its view type (29) appears in the
        // range. At the top a child counts as shown when its visible height exceeds its bottom
        // padding; at the bottom its visible rect must start at 0 and extend past its top padding.
        var lastTop = firstPosition
        var lastBottom = lastPosition

        // Walks forward from the first child and moves the start down once for every child that is
        // hidden.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i) ?: continue
            val curRect = Rect()
            child.getLocalVisibleRect(curRect)
            // getLocalVisibleRect fills the rect with the child's visible part in its own
            // coordinates.
            if (curRect.bottom - curRect.top > child.paddingBottom) {
                Log.d(TAG, "child at first position $i is on screen")
                break
            } else {
                Log.e(TAG, "child at first position $i is not on screen")
                lastTop++
            }
        }


        // Walks back from the last child and moves the end up once for every child that is hidden.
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

        // Every position between the two ends, both included, is checked.
        val headerVisibleRange = Pair(lastTop, lastBottom)
        for (j in headerVisibleRange.first..headerVisibleRange.second) {
            val itemType = getItemViewType(j)
            Log.d(TAG, "Visible item view type is $itemType")
            // view type of the inline login promo
            if (itemType == 29) {
                // Tracked only once per adapter, however often the promo scrolls back into view.
                if (!alreadyTrackedAmazonFTLoginPromoShown) {
                    alreadyTrackedAmazonFTLoginPromoShown = true
                    Measurement.trackAmazonFTLoginPromoDisplay(context, Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ARTICLE_INLINE)
                }
            }
        }
    }

    /**
     * Returns a new listener on every call; each forwards player events to onVideoEvent.
     */
    internal fun getVideoEventListener(): EventListener {
        return EventListener { video, type, value -> onVideoEvent(video, type, value) }
    }

    /**
     * Forwards a tapped image's URL to the registered listener; nothing happens when none is set.
     */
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
        // Pauses other playing players, leaving alone any player showing one of data's related
        // videos. When data is an animated video nothing is paused, so GIF-style clips never
        // interrupt other videos.
        if (!videoViews.isEmpty()) {
            for ((_, value) in videoViews) {
                // A player already on this video's URL is skipped.
                if (!value.mVideoView.isSameVideo(data.videoUrl)) {
                    val videoView = value.mVideoView
                    var isRelated = false
                    // Related-video players are skipped, so moving through a playlist does not
                    // pause its own player.
                    if (data.relatedVideos != null) {
                        for (relatedVideo in data.relatedVideos) {
                            if (videoView.isSameVideo(relatedVideo.videoUrl)) {
                                isRelated = true
                                break
                            }
                        }
                    }
                    // Only players that are playing are paused.
                    if (!isRelated && value.mVideoView.isPlaying && !data.animated) {
                        value.mVideoView.pause()
                    }
                }
            }
        }
    }

    /** After a player error the still image of [data] is shown again. */
    internal fun handleVideoError(data: VideoData?) {
        // Looks up the holder by URL; a video with no registered holder is ignored.
        if (data == null) return
        videoViews[data.videoUrl]?.mImageView?.visibility = View.VISIBLE
    }

    /** Marks the inline video of [data] as playing: its still image is hidden and speech paused. */
    internal fun updateVideoPlayState(data: VideoData?) {
        // Hides the still image of this video's holder when there is one, and always pauses
        // text-to-speech so it does not talk over the video.
        if (data == null) return
        videoViews[data.videoUrl]?.mImageView?.visibility = View.GONE
        pauseTextToSpeech()
    }

    /** Shows again the still image of the holder playing in [view], and hides the player. */
    internal fun showVideoImage(view: WapoVideoView) {
        // Matches holders by player instance rather than by URL, since only the view is known
        // here.
        for (holder in videoViews.values) {
            if (holder.mVideoView === view) holder.mImageView.visibility = View.VISIBLE
        }
        hideVideoView(view)
    }

    /**
     * Opens the fallback page in a browser; without data or a fallback URL it does nothing.
     */
    internal fun openVideoFallback(data: VideoData?) {
        if (data != null && !TextUtils.isEmpty(data.fallbackURL)) {
            context.startActivity(Util.createWebIntent(data.fallbackURL, context))
        }
    }

    /**
     * Starts or resumes an inline player. Offline with no stream URI it only shows a toast. A
     * player that is neither playing nor paused gets the video and related videos set, ads applied
     * and playback from 0; otherwise it resumes.
     */
    internal fun playInlineVideo(view: WapoVideoView, data: VideoData, video: Video) {
        // A non-null stream URI lets the video start without a connection check.
        if (video.streamUri == null && !ReachabilityUtil.isConnectedOrConnecting(context)) {
            Toast.makeText(context, 2131820768, Toast.LENGTH_LONG).show()
            return
        }
        view.visibility = View.VISIBLE
        view.setVisibleInActivity(true)
        // Text-to-speech is paused only for videos that do not autoplay.
        if (!view.videoViewConfig.autoPlay) {
            pauseTextToSpeech()
        }
        // Fresh start: the video is set again here even after prepareInlineVideo, so related
        // videos and ad settings match data.
        if (!view.isPlaying && !view.isPaused) {
            view.setCurrentVideo(video, extractMediaPlayerRelatedVideo(data))
            handleAdPlayback(view, data)
            view.playVideo(0)
            return
        }
        // A paused or playing player continues from where it was.
        view.resumePlay()
    }

    /**
     * Configures the video view for the given inline video and returns the video set on it
     */
    internal fun prepareInlineVideo(view: WapoVideoView, data: VideoData): Video {
        // Applies ads and looping, builds the player Video in embed mode and a config that always
        // shows ads and the preview image, and sets both on the view. Autoplaying and animated
        // videos start muted, and animated videos hide the controls.
        handleAdPlayback(view, data)
        view.setNumTimesToLoop(data.loop)
        // Autoplay needs the item's preference and WiFi, as in shouldAutoPlayVideo.
        val shouldAutoPlay = shouldAutoPlayVideo(data.autoPlay)
        val builder = Video.Builder(data.displayTitle.toString(), null, null, data.videoId,
            data.videoShareUrl, data.videoUrl)
        builder.wapoPlayerMode = WapoPlayerMode.EMBED
        builder.closedCaptionUrl = data.subtitlesUrl
        builder.articleUrl = parentFragment?.contentUrl
        builder.adConfig = WapoAdConfig(data.preRollOnly, data.playAdForEachVideo, data.autoPlayPreRoll)
        // Muting applies when the video will autoplay or is animated, so sound never starts
        // without a tap.
        builder.isAutoMute = shouldAutoPlay || data.animated
        val video = builder.build()
        val configBuilder = VideoViewConfig.Builder()
        configBuilder.showAds = true
        configBuilder.showPreviewImage = true
        // The config's autoplay flag is what playAllInlineContentWhenNeeded checks.
        configBuilder.autoPlay = shouldAutoPlay
        view.setVideoViewConfig(configBuilder.build())
        view.setCurrentVideo(video, extractMediaPlayerRelatedVideo(data))
        // Animated videos play without player controls.
        view.setShowControls(!data.animated)
        return video
    }

    /**
     * Replaces the player's listener with one bound to this video; the tracking content id is null
     * when the video has no tracking info.
     */
    internal fun setVideoPlayerListener(view: WapoVideoView, data: VideoData) {
        val contentId = if (data.trackingInfo == null) null else data.trackingInfo.contentId
        // The old listener is cleared before the new one is set.
        view.setWapoPlayerListener(null)
        view.setWapoPlayerListener(VideoPlayerListener(this, data, view, contentId))
    }

    /**
     * Converts the article's attached images into gallery items; null when the article has no
     * images.
     */
    internal fun getGalleryItems(content: NativeContent): Array<Item?>? {
        return imagesToItems(content.images)
    }

    /**
     * Closes the given embedded article without scroll override and pauses all inline content, the
     * same as the no-argument version but for a specific holder.
     */
    internal fun closeEmbeddedArticle(holder: EmbeddedParentViewHolder, view: ExpandingFlowableListView?) {
        closeOutEmbeddedContent(holder, view, false, false)
        pauseAllInlineContent()
    }

    /**
     * Tracks the external link and returns a browser intent for it; every Twitter action in this
     * adapter goes through here.
     */
    internal fun createExternalLinkIntent(url: String?): Intent {
        Measurement.mongoDbTrack(url, Measurement.trackExternalLink(Measurement.getMeasurementMap(), url))
        return Util.createBrowserIntent(url, context)
    }

    /**
     * Posts a PositionToArticleEvent on the default EventBus for the given URL, carrying the
     * current article's URL as the parent. Nothing is posted without a URL or an article.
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
     * Must stay one more than the highest type returned by getItemViewType, which is 31.
     */
    override fun getViewTypeCount(): Int {
        return 32
    }

    /**
     * Ids come from idMap, which keeps them stable while items stay in the list.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Opens an image's hyperlink through WPUrlAnalyser and shows loadingCurtain until it is
     * resolved; images without a hyperlink ignore the tap.
     */
    internal inner class MediaOnClickListener(private val mediaItem: GenericImage) : View.OnClickListener {

        override fun onClick(view: View) {
            // Empty hyperlinks are treated as none.
            val hyperLink: String? = if (!TextUtils.isEmpty(mediaItem.hyperLink)) {
                mediaItem.hyperLink
            } else {
                null
            }

            if (hyperLink != null) {
                if (loadingCurtain != null) {
                    loadingCurtain?.visibility = View.VISIBLE
                }
                // As in makeLinkClickable, this replaces the analyser's listener; the cancel
                // callback hides the curtain.
                WPUrlAnalyser.getWPUrlAnalyser().analysedUrlListener = object : WPUrlAnalyser.AnalysedUrlListener {
                    override fun getAppSection(): String? {
                        return sectionTitle
                    }

                    override fun onCancelLoader() {
                        if (loadingCurtain != null) {
                            loadingCurtain?.visibility = View.GONE
                        }
                    }

                    override fun onIntentReady(intent: Intent?): Boolean {
                        return true
                    }
                }
                // The tapped view's context starts the resulting intent.
                WPUrlAnalyser.getWPUrlAnalyser().analyseAndStartIntent(view.context, hyperLink)
            }
        }
    }

    /**
     * Row for an image, or the base for playable media. Placement comes from a float string, and
     * width from "full-bleed" (1), "mug" (2) or anything else, "default" or null (0), matched
     * ignoring case. Paddings are optional dp values.
     */
    open inner class MediaContentItem {
        var floatPosition: Int = 0
        var widthFactor: Int = 0
        @JvmField
        val mediaItem: GenericImage?
        @JvmField
        val imageData: ImageData?
        var topPadding: Int? = null
        var bottomPadding: Int? = null

        /**
         * Constructor without paddings; topPadding and bottomPadding stay null, so default
         * dimensions apply when bound.
         */
        constructor(floatValue: String?, mediaItem: GenericImage?, imageData: ImageData?, widthValue: String?) {
            this.floatPosition = UIUtils.floatPositionToIntValue(floatValue)
            this.mediaItem = mediaItem
            this.imageData = imageData

            // For example "Full-Bleed" gives 1, "MUG" gives 2, and "wide" gives 0.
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

        /**
         * Same mapping as above, plus the optional paddings in dp.
         */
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

    /**
     * Date formats for bylines and embedded cards. The published-date formatter measures how many
     * days and hours ago an article was published and picks a pattern for it. Every branch returns
     * the "MMM dd, yyyy" pattern, so the hour and day checks do not change the output.
     */
    internal inner class PublishedDateFormatter {
        /**
         * Used directly by the byline for articles less than 12 hours old.
         */
        val HOUR_ONLY_FORMAT: SimpleDateFormat = SimpleDateFormat("h:mm a")

        private val MONTH_DAY_FORMAT: SimpleDateFormat = SimpleDateFormat("MMMM dd, h:mm a")

        private val MONTH_DAY_YEAR_FORMAT: SimpleDateFormat = SimpleDateFormat("MMM dd, yyyy")

        val MONTH_DAY_ONLY_FORMAT: SimpleDateFormat = SimpleDateFormat("MMMM d")

        /**
         * Calendar days come first; the hour difference is computed only when the day difference
         * is 0 or negative.
         */
        fun format(published: Date): String {
            val now = Date()
            // The calendar day difference, with the time of day ignored.
            val dayDiff = getDifferenceBetweenTwoDates(now, published)
            // Whole hours since publishing, truncated; for example 5 h 50 min gives 5.
            val hourDiff: Long = if (dayDiff <= 0) {
                (now.time - published.time) / (60 * 60 * 1000)
            } else {
                0
            }
            val simpleDateFormat = getSimpleDateFormatBasedonDaysAndSectionName(dayDiff, hourDiff)
            return simpleDateFormat.format(published)
        }

        /**
         * Difference between two dates in calendar days, found by setting hour, minute and second
         * to 0 on both and dividing the millisecond gap by 86,400,000 with truncation.
         * Milliseconds are not zeroed, so up to 999 ms can remain in the gap.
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
            // Despite its name this holds the milliseconds in a day.
            val secondsInMilli = (1000 * 60 * 60 * 24).toLong()
            return diff / secondsInMilli
        }

        /**
         * Same-day articles up to 23 hours old, those 1 to 365 days old, and all others each fall
         * into their own branch.
         */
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

    /**
     * Tap handler that briefly shows an image's overlay and then hides it. The very first
     * fullscreen tap ever shows a help text, which is stored in prefs so it appears only once. The
     * overlay fades in, waits 2000 ms, fades out and is then set to GONE.
     */
    internal class DoubleTapOverlayListener(private val overlayView: OverlayView) : View.OnClickListener {
        private val overlay: View

        init {
            this.overlay = overlayView.overlayView
        }

        override fun onClick(view: View) {

            // The overlay is enabled on its owner; the else branch shows the overlay view
            // directly.
            if (overlayView != null) {
                overlayView.enableOverlay(true)
            } else {
                overlay.visibility = View.VISIBLE
            }

            // Once the first full screen image has been tapped, show the text and never again
            val text = overlay.findViewById<TextView>(R.id.double_tap_overlay_text)!!
            // The pref is cleared before the help text is shown, so it never appears again.
            if (PrefUtils.isFirstFullscreenTap(overlay.context)) {
                PrefUtils.setFirstFullscreenTap(overlay.context, false)
                text.setText(R.string.images_full_screen_help)
            } else {
                text.text = null
            }

            // Create the shared animations
            val fadeInAnimation = AnimationUtils.loadAnimation(overlay.context, android.R.anim.fade_in)
            val fadeOutAnimation = AnimationUtils.loadAnimation(overlay.context, android.R.anim.fade_out)
            // The 2000 ms start offset keeps the overlay visible for two seconds after it has
            // faded in.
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

    /**
     * Row for an embedded story, which also serves as the base for backstories and galleries. It
     * holds the card's display fields and the open state: whether it is open, its loaded children,
     * the request in flight, the last bound position and the tracking data of the loaded article.
     */
    open inner class EmbeddedParentViewHolder() {
        var omnitureData: TrackingInfo? = null
        var position: Int = 0
        var isOpen: Boolean = false
        /**
         * Rows spliced in after the holder when it is opened; built once on first load and reused
         * after that.
         */
        var children: List<Any>? = null
        /**
         * Non-null while a fetch is running; setupEmbeddedListener uses it to block repeated opens
         * and closes.
         */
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

        /**
         * Copies the card fields from the embedded item; a null item leaves them all null.
         */
        constructor(embeddedItem: EmbeddedItem?) : this() {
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

            // Empty strings are turned into null so callers need only null checks; the deck also
            // treats whitespace-only text as empty.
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

    /**
     * Gallery holder; the gallery's content URL stands in as its url, and widthFactor is 1 only
     * for "full-bleed" and 0 otherwise, matched ignoring case.
     */
    inner class EmbeddedParentGalleryViewHolder(val galleryItem: GalleryItem) : EmbeddedParentViewHolder() {
        val widthFactor: Int


        init {
            // A null width value counts as default width.
            this.widthFactor = if (galleryItem.widthFactor != null && galleryItem.widthFactor.equals("full-bleed", ignoreCase = true)) 1 else 0
        }

        // The gallery's own content URL takes the place of the stored one
        override var url: String?
            get() = if (galleryItem != null) {
                // The getter always reads the gallery item and never the stored field.
                galleryItem.contenturl
            } else {
                null
            }
            set(value) {
                // Writing stores the value in the base field, which this getter does not read.
                super.url = value
            }
    }

    companion object {

        @JvmField
        protected val TWEET_USERNAME_PATTERN: Pattern = Pattern.compile("(?:\\s|\\A)[@]+([A-Za-z0-9-_]{1,15})")

        /**
         * Hashtags: one or more "#" at the start of the text or after whitespace, followed by
         * letters, digits, "-" or "_".
         */
        @JvmField
        protected val TWEET_HASHTAG_PATTERN: Pattern = Pattern.compile("(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)")

        private val TAG = ArticleContentAdapter::class.java.simpleName


        /**
         * Gets url for GenericImage.
         *
         * @param image {GenericImage} instance.
         * @return {String} url.
         */
        @JvmStatic
        fun getImageUrl(image: GenericImage?): String? {
            // Returns the image URL for attached images and image items, null for any other type,
            // and null for empty strings.
            var url: String? = null
            // Attached images and image items each read their own imageURL field.
            if (image is AttachedImage) {
                url = image.getImageURL()
            } else if (image is ImageItem) {
                val imageItem = image
                url = imageItem.getImageURL()
                if (url == null || url.trim { it <= ' ' } == "") {
                    url = imageItem.getImageURL()
                }
            } else {
                return null
            }
            // A whitespace-only URL is not turned into null here; only exactly empty strings are.
            return if (url == null || url == "") null else url
        }


        /**
         * Turns ads on for a player only when the app config allows video ads, the video has an ad
         * config with ads enabled, and at least one of its pre-roll or per-video ad flags is set.
         * The ad tag URL is built from the ad set zone when there is one, with the CCPA query
         * parameter added. In every other case ads are turned off.
         */
        private fun handleAdPlayback(view: WapoVideoView, data: VideoData) {
            val adConfig: AdConfig? = data.adConfig
            // All three conditions must hold, in that order.
            if (RainbowApplication.getInstance().config.videoConfig.isPlayAd && adConfig != null
                && adConfig.isPlayAds && (data.autoPlayPreRoll || data.preRollOnly || data.playAdForEachVideo)) {
                view.setPlayAd(true)
                val adSetConfig = adConfig.adSetConfig
                if (adSetConfig != null && adSetConfig.adSetZone != null) {
                    // The zone is inserted into a fixed ad request template, and CCPAUtils then
                    // appends its parameter.
                    view.setAdTagUrl(CCPAUtils.appendCCPAQueryParameterToUrl(String.format("http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/701/%s_apps&ciu_szs=300x250&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=[referrer_url]&correlator=[timestamp]&scp=vid=15,30",
                        adSetConfig.adSetZone)))
                }
                return
            }
            // Reached whenever any condition fails, so a reused player never keeps an earlier
            // video's ad setting.
            view.setPlayAd(false)
        }

        /**
         * Hides a player and tells it that it is no longer visible in the activity.
         */
        @JvmStatic
        fun hideVideoView(view: WapoVideoView) {
            view.visibility = View.GONE
            view.setVisibleInActivity(false)
        }


        /**
         * Pauses the application's text-to-speech controller, passing false.
         */
        fun pauseTextToSpeech() {
            RainbowApplication.getInstance().getTextToSpeechController().pause(false)
        }

        /**
         * Treats an Instagram item as video only when its content type is VIDEO.
         */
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
            // Converts attached images to ImageItem entries with title, blurb, URL, caption and
            // size, keeping the original order. Null input gives null, and null entries leave null
            // slots at the same index.
            var galleryImages: Array<Item?>? = null
            if (images != null) {
                // The output has one slot per input image, including nulls.
                galleryImages = arrayOfNulls<Item?>(images.size)

                for (i in images.indices) {
                    val curImage = images[i]
                    if (curImage != null) {
                        val imageItem = ImageItem()
                        imageItem.title = curImage.getTitle()
                        imageItem.blurb = curImage.getBlurb()
                        imageItem.imageURL = curImage.getImageURL()
                        // Missing dimensions are stored as -1f, which the image rows treat as
                        // unknown.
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
}
