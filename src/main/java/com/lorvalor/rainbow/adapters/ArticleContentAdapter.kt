package com.lorvalor.rainbow.adapters

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import com.evrerel.flagship.features.posttv.listeners.EventListener
import com.evrerel.mediaplayer.views.WapoVideoView
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.network.AnimatedImageLoader
import com.lorvalor.network.views.NetworkAnimatedImageView
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.adapters.models.AmazonFTLoginPromoModel
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.TextToSpeechUtterance
import com.lorvalor.rainbow.model.nativecontent.AttachedImage
import com.lorvalor.rainbow.model.nativecontent.AuthorInfoItem
import com.lorvalor.rainbow.model.nativecontent.AutoBrightItem
import com.lorvalor.rainbow.model.nativecontent.BackstoryItem
import com.lorvalor.rainbow.model.nativecontent.BylineItem
import com.lorvalor.rainbow.model.nativecontent.Content
import com.lorvalor.rainbow.model.nativecontent.DeckItem
import com.lorvalor.rainbow.model.nativecontent.FacebookItem
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.GenericImage
import com.lorvalor.rainbow.model.nativecontent.ImageItem
import com.lorvalor.rainbow.model.nativecontent.InstagramItem
import com.lorvalor.rainbow.model.nativecontent.InterstitialLinkItem
import com.lorvalor.rainbow.model.nativecontent.Item
import com.lorvalor.rainbow.model.nativecontent.ItemEnumirator
import com.lorvalor.rainbow.model.nativecontent.LiveBlogItem
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.PodcastItem
import com.lorvalor.rainbow.model.nativecontent.PullQuote
import com.lorvalor.rainbow.model.nativecontent.TitleItem
import com.lorvalor.rainbow.model.nativecontent.TopDeckItem
import com.lorvalor.rainbow.model.nativecontent.TweetItem
import com.lorvalor.rainbow.support.AmazonFTLoginPromoHelper
import com.lorvalor.rainbow.util.CarouselHelper
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Events
import com.lorvalor.rainbow.views.ExpandingFlowableListView
import com.lorvalor.util.FilterList
import java.util.LinkedList
import java.util.regex.Pattern

/**
 * Adapter for article content.
 */
open class ArticleContentAdapter(context: Context) : BaseAdapter(), FlowableListAdapter, ArticleFragment.ScrollIdledListener {

    protected val context: Context = context
    protected val embededViewOverlay: MutableList<View> = LinkedList()
    val videoViews = HashMap<String, WapoVideoViewHolder>()

    protected val builder = SpannableStringBuilder()
    protected val currentTextBlockInfo: TextBlockInfo = TextBlockInfo()

    private val STATIC_GALLERY_IMAGE_COUNT = 3


    private var previousFirstPlayablePosition: Int = 0
    private var previousLastPlayablePosition: Int = 0

    var currentUtteranceKey: String? = null

    private val galleryViews: MutableList<Any> = ArrayList()

    private val EMBED_TOP_GALLERY = 1
    private val EMBED_VIEW_MORE = 2
    private val EMBED_VERTICAL_PHOTO_VIEWER = 3
    private val EMBED_STATIC_PHOTO_CONTAINER = 4

    private val publishedDateFormatter = PublishedDateFormatter()

    // Skips embedded parent holders and story gap markers
    internal val contentItemFilter = object : FilterList.ItemFilter<Any> {
        override fun allowItem(item: Any): Boolean {
            // Excludes every EmbeddedParentViewHolder, including its backstory and gallery
            // subclasses, and the "STORY_GAP" marker. Any other non-string gives null from the
            // safe cast, so it passes.
            return item !is EmbeddedParentViewHolder &&
                    !("STORY_GAP" == item as? String)
        }
    }

    protected val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val themeHelper: ThemeHelper = ThemeHelper(context)
    private val idMap = HashMap<Any, Long>(10)
    private var nextId: Long = 0

    private val canFloatDefault: Boolean = context.resources.getBoolean(2131034116)
    private val openEmbeddedContentIds = ArrayList<Long>()
    private var openEmbeddedParent: ExpandingFlowableListView? = null
    private var openEmbeddedParentItem: EmbeddedParentViewHolder? = null
    val openEmbeddedGalleryContentIds: MutableList<Long> = ArrayList()
    internal var openEmbeddedGalleryParent: ExpandingFlowableListView? = null
    internal var openEmbeddedGalleryParentItem: EmbeddedParentGalleryViewHolder? = null
    protected var article: NativeContent? = null
    @JvmField
    protected var count = 0
    protected var contentItems: MutableList<Any>? = null
    private var lastItemFloated = false
    private var itemEnumirator: ItemEnumirator = ItemEnumirator()

    var isPreview = true
    var onImageClickListener: OnImageClickListener? = null
    var loadingCurtain: View? = null
    private var amazonFTLoginPromoHelper: AmazonFTLoginPromoHelper? = null
    private var shouldAddAmazonFTLoginPromo = false
    private var alreadyTrackedAmazonFTLoginPromoShown = false

    var parentFragment: ArticleFragment? = null


    var sectionTitle: String? = null
    var sectionColor = -0x1
    var fontColor = -0x1000000
    private val eventsSent = HashSet<Events>(4)

    private var isArticleVisible = false
    var isSingleNativeContent = false

    init {
        // The inline promo is possible only when the context implements AmazonFTLoginPromoHelper.
        // Whether it is allowed is decided once, at construction.
        if (context is AmazonFTLoginPromoHelper) {
            amazonFTLoginPromoHelper = context
            shouldAddAmazonFTLoginPromo = amazonFTLoginPromoHelper!!.canShowInlineArticlePromo()
        }
    }


    private val adapterHelper: AdapterHelper = object : AdapterHelper {
        override val animatedImageLoader: AnimatedImageLoader
            get() = RainbowApplication.getInstance().animatedImageLoader

        override val eventListener: EventListener?
            get() = this@ArticleContentAdapter.eventListener

        override val isPreview: Boolean
            get() = this@ArticleContentAdapter.isPreview && !Utils.isPhone(context) && !isSingleNativeContent
    }

    val textToSpeechItems: ArrayList<TextToSpeechUtterance>?
        get() {
            // Returns null rather than an empty list when there is no content.
            if (contentItems == null || contentItems!!.isEmpty()) {
                return null
            }
            val utteranceList = ArrayList<TextToSpeechUtterance>()
            // build accessibility/content description info
            val stringBuilderForContentDescription = StringBuilder()
            for (item in contentItems!!) {
                // When the first item is a media item, the article headline is put in front of its
                // caption, so both are spoken as one utterance. This requires article to be set.
                if (contentItems!!.indexOf(item) == 0 && item is MediaContentItem) {
                    val title = article!!.getTitle()
                    stringBuilderForContentDescription.append(title)
                }
                val isItemSpannedString = item is SpannableString
                if (isItemSpannedString) {
                    val spannedString = item as SpannableString
                    val splitSpannedStringList = Utils.getSentences(spannedString)
                    for (i in splitSpannedStringList.indices) {
                        val spannedStringWithNoHyperLink = splitSpannedStringList[i]
                        // The start is the first occurrence of the sentence text in the whole
                        // string, and the end is start plus length. For example, in "Hi. Bye." the
                        // sentence "Bye." gives start 4 and end 8.
                        val startIndex = spannedString.toString().indexOf(spannedStringWithNoHyperLink)
                        val endIndex = startIndex + spannedStringWithNoHyperLink.length
                        // The key combines the item index with the character range. This lets each
                        // sentence be found again inside its paragraph.
                        val textToSpeechUtteranceId = TextToSpeechUtterance.createSpanKey(contentItems!!.indexOf(item), startIndex, endIndex)
                        val tts = splitSpannedStringList[i]
                        utteranceList.add(TextToSpeechUtterance(textToSpeechUtteranceId, tts))
                    }
                } else {
                    if (item is AutoBrightItem) {
                        val autoBrightItem = item as AutoBrightItem
                        val contentList: Array<Item>? = autoBrightItem.getContent()
                        val template = autoBrightItem.getTemplate()
                        when (template) {
                            // Templates 1, 2, 3 and 10 read the title from the first element and
                            // an optional deck from the second. Templates 4, 5 and 7 read the
                            // title from the second element. Any other template adds nothing.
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

                            4, 5, 7 -> if (contentList != null && contentList.size >= 2 && contentList[1] is TitleItem) {
                                val titleString = (contentList[1] as TitleItem).getContent()
                                stringBuilderForContentDescription.append(titleString)
                            }
                        }
                    } else if (item is EmbeddedParentGalleryViewHolder) {
                        val title = item.galleryItem.getTitle()
                        if (!TextUtils.isEmpty(title)) {
                            stringBuilderForContentDescription.append("Gallery ").append(title)
                        }
                    } else if (item is InlinePlayableMediaContentItem) {
                        val video = item.videoItem
                        val videoCaption = video?.videoCaption
                        if (!TextUtils.isEmpty(videoCaption)) {
                            stringBuilderForContentDescription.append(String.format("Video caption "))
                                    .append(videoCaption)
                        }
                    } else if (item is InstagramContentItem) {
                        val instagramVideo = isInstagramVideo(item.instagramItem)
                        var instagramCaption: String? = null
                        if (item != null) {
                            // Video posts take the caption from videoData and photo posts take it
                            // from imageData. When that data is absent the caption stays null and
                            // nothing is appended.
                            instagramCaption = if (instagramVideo)
                                if (item.videoData != null) item.videoData!!.videoCaption.toString() else null
                            else
                                if (item.imageData != null) item.imageData!!.imageCaption else null
                        }

                        if (instagramCaption != null) {
                            stringBuilderForContentDescription.append(String.format("Instagram %s caption ", if (instagramVideo) "video" else "photo")).append(instagramCaption)
                        }
                    } else if (item is PlayableMediaContentItem && item !is TwitterContentItem) {
                        if (item.videoData != null && !TextUtils.isEmpty(item.videoData!!.videoCaption)) {
                            val videoCaption = item.videoData!!.videoCaption.toString()
                            stringBuilderForContentDescription.append("Video caption ").append(videoCaption)
                        }
                    } else if (item is TwitterContentItem) {
                        item.tweetItem.getContent()
                        val tweetObject: Content? = item.tweetItem.getContent()
                        if (tweetObject != null) {
                            // User name and screen name are added only when a user is present, and
                            // the text only when it is non-null. A tweet with neither is read as
                            // just "tweet ".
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
                            // Missing parts become empty strings. Headline, deck and byline are
                            // joined with no separator. Backstory holders also land here, while
                            // gallery holders are caught earlier.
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
                        // Items of unhandled types append a single space. That makes the length
                        // positive, so they still yield an utterance keyed by their index.
                        stringBuilderForContentDescription.append(" ")
                    }
                }
                val contentItemsLength = stringBuilderForContentDescription.length
                // Each non-text item is flushed as its own utterance, keyed by its index, and the
                // builder is cleared. Items that matched a branch but appended nothing produce no
                // utterance. Spanned strings are skipped here because they already added one
                // utterance per sentence.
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

    override fun notifyDataSetChanged() {
        // Night mode is re-read before notifying, so views rebound by the refresh use the current
        // theme.
        themeHelper.nightModeEnabled = ThemeHelper.isNightModeEnabled(context)
        super.notifyDataSetChanged()
    }

    final override fun getHeaderBreakPosition(): Int {
        // The header ends at the "STORY_GAP" marker. The result is -1 when there are no items or
        // no marker.
        return if (contentItems == null) -1 else contentItems!!.indexOf("STORY_GAP")
    }

    /**
     * Subclasses must be tested before their base types, or they get the base's type. Tweet and
     * Instagram come before playable media, playable before plain media, and the backstory and
     * gallery holders before EmbeddedParentViewHolder. Every value returned must stay below
     * getViewTypeCount().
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
            // Instagram items without video data use the photo layout (6), and those with video
            // use 23.
            return if (item.videoData == null) 6 else 23
            /* Facebook */
        } else if (item is FacebookItem) {
            return 27
        } else if (item is InlinePlayableMediaContentItem) {
            return 9
        } else {
            /* Playable media items */
            if (item is PlayableMediaContentItem) {
                // A float type of 0 means a full-width block (4), and anything else means a
                // floating player (7).
                if (getFloatType(i) == 0) {
                    return 4
                } else {
                    return 7
                }
            } else if (item is MediaContentItem) {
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
                // Plain text takes its type from the item before it. It uses 22 after a block item
                // and 1 when following a floated item.
                return if (getFloatType(i - 1) == 0) 22 else 1
            }
        }
    }

    interface AdapterHelper {

        /**
         * @return {AnimatedImageLoader} AnimatedImageLoader instance.
         */
        val animatedImageLoader: AnimatedImageLoader

        val eventListener: EventListener?

        val isPreview: Boolean
    }

    internal inner class Tagline

    internal inner class EmbeddedArticleDivider

    protected inner class TextBlockInfo {
        var start: Int = 0
        var paragraphCount: Int = 0
        var type: String? = null
    }


    protected open inner class PlayableMediaContentItem : MediaContentItem {
        val videoData: VideoData?

        constructor(videoId: String?, data: VideoData?, blurb: String?) : super(videoId, null, null, blurb) {
            // A playable item carries either video data or image data. The image constructor
            // leaves videoData null.
            this.videoData = data
        }

        constructor(id: String?, data: ImageData?, blurb: String?) : super(id, null, data, blurb) {
            this.videoData = null
        }
    }

    protected inner class TwitterContentItem : PlayableMediaContentItem {
        val tweetItem: TweetItem

        constructor(videoId: String?, data: VideoData?, tweetItem: TweetItem) : super(videoId, data, null) {
            this.tweetItem = tweetItem
        }

        /**
         * A tweet without video gets an empty id and a blank ImageData, so its videoData is null.
         */
        constructor(tweet: TweetItem) : super("", ImageData(), null) {
            tweetItem = tweet
        }
    }

    protected inner class InstagramContentItem : PlayableMediaContentItem {
        val instagramItem: InstagramItem


        constructor(videoId: String?, data: VideoData?, item: InstagramItem) : super(videoId, data, null) {
            instagramItem = item
        }

        constructor(id: String?, imageData: ImageData?, item: InstagramItem) : super(id, imageData, null) {
            instagramItem = item
        }
    }

    protected inner class InlinePlayableMediaContentItem(
            internal var videoItem: VideoData?,
            var bottomPadding: Int?,
            var topPadding: Int?)


    protected inner class PullQuoteItem(
            float: String?,
            val itemData: PullQuote) {

        var floatPosition: Int = 0

        init {
            // The float string is converted once here, and later reads use the int value.
            this.floatPosition = UIUtils.floatPositionToIntValue(float)
        }
    }


    inner class EmbeddedBackstoryViewHolder(item: BackstoryItem) : EmbeddedParentViewHolder(item) {

        private var backupUrl: String? = null
        var backupText: String? = null
            internal set

        init {
            this.backupText = item.getBackupText()
            this.backupUrl = item.getBackupImage()

            // Whitespace-only backup text or URL is turned into null, so a single null check
            // covers both cases later.
            if (this.backupText != null && this.backupText!!.trim { it <= ' ' }.isEmpty()) {
                this.backupText = null
            }
            if (this.backupUrl != null && this.backupUrl!!.trim { it <= ' ' }.isEmpty()) {
                this.backupUrl = null
            }
        }
    }

    inner class EmbeddedParentGalleryViewHolder(val galleryItem: GalleryItem) : EmbeddedParentViewHolder() {
        val widthFactor: Int

        final override val url: String?
            get() = if (galleryItem == null) null else galleryItem.getContenturl()

        init {
            // The width factor is 1 only for "full-bleed" in any letter case. It is 0 otherwise,
            // including when the value is null.
            widthFactor = if (galleryItem.getWidthFactor() != null && galleryItem.getWidthFactor().equals("full-bleed", ignoreCase = true)) 1 else 0
        }
    }

    inner class WapoVideoViewHolder {
        var mVideoView: WapoVideoView? = null

        var mImageView: NetworkAnimatedImageView? = null

        var mGifImage: ImageView? = null

        var mVideoData: VideoData? = null

        var mPosition = 0
    }

    companion object {

        @JvmField
        protected val TWEET_USERNAME_PATTERN: Pattern = Pattern.compile("(?:\\s|\\A)[@]+([A-Za-z0-9-_]{1,15})")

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
            // Only AttachedImage and ImageItem supply a URL. A null image, any other type, or an
            // empty URL yields null.
            var url: String? = null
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
            return if (url == null || url == "") null else url
        }
    }
}
