package com.lorvalor.rainbow.adapters

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.adapters.models.AmazonFTLoginPromoModel
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.nativecontent.AnimatedVideoItem
import com.lorvalor.rainbow.model.nativecontent.BackstoryItem
import com.lorvalor.rainbow.model.nativecontent.EmbeddedItem
import com.lorvalor.rainbow.model.nativecontent.FacebookItem
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.GenericImage
import com.lorvalor.rainbow.model.nativecontent.InstagramItem
import com.lorvalor.rainbow.model.nativecontent.Item
import com.lorvalor.rainbow.model.nativecontent.ItemEnumirator
import com.lorvalor.rainbow.model.nativecontent.ListItem
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.PodcastItem
import com.lorvalor.rainbow.model.nativecontent.PullQuote
import com.lorvalor.rainbow.model.nativecontent.SanatizedHtmlItem
import com.lorvalor.rainbow.model.nativecontent.TweetItem
import com.lorvalor.rainbow.model.nativecontent.VideoItem
import com.lorvalor.rainbow.model.nativecontent.VideoSource
import com.lorvalor.rainbow.text.GlobalFontAdjustmentSpan
import com.lorvalor.rainbow.text.TextAppearanceFabric
import com.lorvalor.rainbow.util.CarouselHelper
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.views.EmbeddedArticleView
import com.lorvalor.rainbow.views.ExpandingFlowableListView
import com.lorvalor.util.FilterList
import java.util.Date
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

open class ArticleContentAdapter : BaseAdapter(), FlowableListAdapter,
    ArticleFragment.ScrollIdledListener {

    private var lastItemFloated: Boolean = false

    @JvmField
    protected var count: Int = 0
    // Whole thing is one big spannable string
    protected val builder: SpannableStringBuilder = SpannableStringBuilder()
    protected val currentTextBlockInfo: TextBlockInfo = TextBlockInfo()

    protected val context: Context
    protected val layoutInflater: LayoutInflater

    protected var contentItems: MutableList<Any>? = null
    @JvmField
    protected var article: NativeContent? = null
    lateinit var parentFragment: ArticleFragment

    private val themeHelper: ThemeHelper
    private lateinit var itemEnumirator: ItemEnumirator

    private var shouldAddAmazonFTLoginPromo: Boolean = false

    private val publishedDateFormatter: PublishedDateFormatter

    // id mapping
    private val idMap: MutableMap<Any, Long>
    private var nextId: Long = 0
    private val openEmbeddedContentIds: MutableList<Long>
    val openEmbeddedGalleryContentIds: MutableList<Long>

    fun getArticle(): NativeContent? {
        return article
    }

    fun setArticle(nativeContent: NativeContent) {
        this.article = nativeContent
        // Get items from article
        this.contentItems = getContentItemsFromArticle(nativeContent.items, true, null)
        // count is cached from the list and is not updated by the inserts or removals of embedded
        // content.
        this.count = contentItems!!.size
        // Ids restart at 0 for each article, before the map is repopulated.
        this.nextId = 0

        // The lock is also taken inside populateItemIds. Monitors are reentrant, so nesting does
        // not block.
        synchronized(idMap) {
            idMap.clear()
            populateItemIds(contentItems!!, false, false)
        }

        synchronized(openEmbeddedContentIds) {
            openEmbeddedContentIds.clear()
        }

        synchronized(openEmbeddedGalleryContentIds) {
            openEmbeddedGalleryContentIds.clear()
        }

        notifyDataSetChanged()
    }

    private fun getEmbeddedView(position: Int, convertView: View?, parent: ViewGroup?): EmbeddedArticleView {

        val embeddedParentViewHolder: EmbeddedParentViewHolder? =
            if (getItem(position) is EmbeddedParentViewHolder)
                getItem(position) as EmbeddedParentViewHolder
            else
                null

        val imageURL = if (embeddedParentViewHolder != null)
            embeddedParentViewHolder!!.imageURL
        else
            null
        // A recycled view is reused only when it is already an EmbeddedArticleView.
        val embeddedView =
            if (convertView is EmbeddedArticleView)
                convertView
            else
                layoutInflater.inflate(
                    2131493003,
                    parent,
                    false
                ) as EmbeddedArticleView

        // Recycled views still hold the previous row's content, so they are reset before being
        // filled.
        embeddedView.resetViewContent()
        embeddedView.setUpscale(embeddedParentViewHolder!!.upscale)

        // The row position is stored and the listener attached only when the parent is an
        // ExpandingFlowableListView.
        if (parent is ExpandingFlowableListView) {
            (getItem(position) as EmbeddedParentViewHolder).position = position

            setupEmbeddedListener(
                embeddedView,
                getItem(position) as EmbeddedParentViewHolder,
                parent
            )

        }

        embeddedView.setOpenCloseButton(embeddedParentViewHolder != null && embeddedParentViewHolder!!.isOpen)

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
            // Both spans cover the whole headline. The absolute size is applied on top of the text
            // appearance span.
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
        val published: Date? = if (article == null) null else article!!.published
        // On phones the published date is always shown when present. Elsewhere it needs the
        // article's display-date flag.
        val showPublishedDate = published != null && (Utils.isPhone(context) || article!!.isShowdisplaydate)

        if (byline != null || showPublishedDate) {
            val bylineSb = SpannableStringBuilder()
            if (byline != null) {
                bylineSb.append(byline.toUpperCase())
            }
            if (showPublishedDate) {
                // The separator is added only when a byline precedes it, e.g. "BY NAME | DATE". A
                // date alone has no leading bar.
                if (bylineSb.isNotEmpty()) {
                    bylineSb.append(" | ")
                }
                bylineSb.append(publishedDateFormatter.format(published!!).toUpperCase())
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

        if (imageURL != null) {
            embeddedView.setImageUrl(
                imageURL,
                RainbowApplication.getInstance().animatedImageLoader
            )
            val imageWidth = embeddedParentViewHolder.imageWidth
            val imageHeight = embeddedParentViewHolder.imageHeight
            // Space is reserved only when both dimensions are known and positive.
            if (imageHeight != null && imageHeight > 0 && (imageWidth != null) && (imageWidth > 0)) {
                embeddedView.setImageReservedSpace(imageWidth, imageHeight)
            }
        } else {
            embeddedView
                .setImageUrl(null, RainbowApplication.getInstance().animatedImageLoader)
            // Zero reserved space clears any reservation left on a recycled view.
            embeddedView.setImageReservedSpace(0, 0)
        }

        return embeddedView
    }

    /**
     * @param embeddedParentItemViewHolder Item holder for EmbeddedItem
     * @return contentItems added to the list
     */
    fun insertEmbeddedContent(embeddedParentItemViewHolder: EmbeddedParentViewHolder): List<Any> {
        // The children are inserted directly after their parent, in their own order.
        val parentPosition = contentItems!!.indexOf(embeddedParentItemViewHolder)

        contentItems!!.addAll(
            parentPosition + 1,
            embeddedParentItemViewHolder.children
        )

        // Ids are assigned after insertion and flagged as open embedded content.
        populateItemIds(
            embeddedParentItemViewHolder.children, true, embeddedParentItemViewHolder is EmbeddedParentGalleryViewHolder
        )
        return embeddedParentItemViewHolder.children
    }

    private fun removeEmbeddedContent(embeddedParentViewHolder: EmbeddedParentViewHolder?) {
        if (embeddedParentViewHolder == null) {
            return
        }
        val parentPosition = contentItems!!.indexOf(embeddedParentViewHolder)

        val items = contentItems
        if (items.isNullOrEmpty()) {
            return
        }

        val lastPosition = Math.min(
            parentPosition + embeddedParentViewHolder!!.children.size,
            items.size - 1
        )

        // Removal runs from the end back toward the parent, so earlier indices do not shift. A
        // parent at 4 with 3 children removes 7, 6, 5. lastPosition is capped at the last index of
        // the list.
        for (x in lastPosition downTo parentPosition + 1) {
            items.removeAt(x)
        }


    }

    /**
     * Items already in idMap keep their id, so re-inserting the same children reuses their earlier
     * ids. Only newly seen items are recorded as open embedded content.
     */
    private fun populateItemIds(
        items: Collection<Any>,
        isOpenEmbeddedViewHolder: Boolean,
        isGallery: Boolean
    ) {
        synchronized(idMap) {
            for (item in items) {
                if (idMap.containsKey(item)) {
                    continue
                }
                // store which items belong to open embedded view holders
                if (isOpenEmbeddedViewHolder) {
                    // Gallery children are tracked in openEmbeddedGalleryContentIds and all other
                    // children in openEmbeddedContentIds, never in both.
                    if (!isGallery && !openEmbeddedContentIds.contains(nextId)) {
                        openEmbeddedContentIds.add(nextId)
                    } else if (isGallery && !openEmbeddedGalleryContentIds.contains(nextId)) {
                        openEmbeddedGalleryContentIds.add(nextId)
                    }
                }
                // Post-increment gives the item the same id that was just recorded in the open-id
                // list.
                idMap[item] = nextId++

            }
        }
    }

    internal class FloatAndWidthInfo private constructor() {
        internal var floatType: Int = 0
        internal var widthFactor: Int = 0

        internal fun recycle() {
            sPool.offer(this)
        }

        companion object {
            /**
             * The pool holds at most 5 instances. offer drops extras once it is full, and poll
             * returns null when it is empty, which makes obtain allocate a new one.
             */
            private val sPool: Queue<FloatAndWidthInfo> = ArrayBlockingQueue<FloatAndWidthInfo>(5)

            /**
             * Both fields are overwritten on every obtain, so a recycled instance carries no
             * earlier values.
             */
            internal fun obtain(floatType: Int, widthFactor: Int): FloatAndWidthInfo {
                var rv: FloatAndWidthInfo? = sPool.poll()
                if (rv == null) {
                    rv = FloatAndWidthInfo()
                }
                rv.floatType = floatType
                rv.widthFactor = widthFactor
                return rv
            }
        }
    }

    internal fun getContentItemsFromArticle(
        articleItems: Array<Item?>?,
        addFooter: Boolean,
        itemFilter: FilterList.ItemFilter<Any>?
    ): MutableList<Any> {

        // The builder, currentTextBlockInfo and lastItemFloated are shared state of the adapter.
        // Holding this lock keeps two builds from interleaving their text.
        synchronized(builder) {
            val currentWorkingList = FilterList<Any>(itemFilter)
            // Text left over from a previous build must not leak into this list.
            builder.clear()
            lastItemFloated = false

            val length = articleItems?.size ?: 0
            var added = 0

            var firstStoryItemIndex = -1

            for (index in 0 until length) {
                val counter = articleItems!![index]
                var newItem: Any? = null
                // Null entries are always dropped. Header items are dropped only when addFooter is
                // false.
                if (counter == null || !addFooter && counter.isHeader) {
                    continue
                }
                when (itemEnumirator.getTypeForItem(counter)) {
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
                    3 -> {
                        // Add the new line to the previous text block (if there
                        // is one)
                        val htmlItem = counter as SanatizedHtmlItem
                        // Plain-text content is used as is. Other content is parsed as HTML, and
                        // null content becomes an empty string.
                        val htmlContent =
                            if ("text/plain" == htmlItem.mime)
                                htmlItem.content
                            else
                                (if (htmlItem.content == null) ""
                                else Html.fromHtml(htmlItem.content))
                        val subType = htmlItem.subType

                        // Items are separated by a single newline. When the previous item floated,
                        // a second newline adds a blank line.
                        if (builder.isNotEmpty()) {
                            builder.append("\n")
                        }

                        if (lastItemFloated) {
                            builder.append("\n")
                        }

                        // Paragraphs after a floated item share one text view, up to five of them.
                        // `&&` short-circuits, so paragraphCount only grows while lastItemFloated
                        // is true. Once the count passes 5, or the previous item did not float,
                        // the text view is closed and a new one starts.
                        if (lastItemFloated && ++currentTextBlockInfo.paragraphCount <= 5) {
                            // Within the shared view, a change of subtype closes only the current
                            // text block. The text view itself stays open.
                            if (!TextUtils.equals(subType, currentTextBlockInfo.type)) {
                                closeOutLastTextBlock(builder)
                            }
                        } else {
                            closeOutTextView(currentWorkingList)
                        }

                        // Start a new text block
                        if (currentTextBlockInfo.type == null) {
                            currentTextBlockInfo.type = subType
                            currentTextBlockInfo.start = builder.length
                        }
                        builder.append(htmlContent)
                    }
                    9, 10, 11, 15, 16, 18, 20, 23 -> {
                        closeOutTextView(currentWorkingList)
                        newItem = counter
                        currentWorkingList.add(newItem)
                    }
                    8 -> {
                        closeOutTextView(currentWorkingList)
                        val galleryItem = counter as GalleryItem

                        val newGalleryItem = EmbeddedParentGalleryViewHolder(galleryItem)

                        // Previews use at most the first three images
                        var previewItems: LinkedList<Any>? = null
                        if (galleryItem.images != null) {
                            val imageItems = imagesToItems(galleryItem.images)
                            previewItems = LinkedList<Any>()

                            if (imageItems != null) {
                                // Previews use at most the first three images. For example, 7
                                // images give 3 previews and 2 images give 2.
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

                        if (previewItems != null) {
                            // added counts list entries beyond one per article item, so that
                            // currentWorkingList.size - added - 1 maps back to an article index. A
                            // gallery of 5 images adds 3 previews plus the holder: 4 entries,
                            // added += 3.
                            added += previewItems.size
                            currentWorkingList.addAll(previewItems)
                        }

                        // the gallery holder is only listed when there are more than three images
                        if (galleryItem.images == null || galleryItem.images.size <= 3) {
                            newItem = newGalleryItem
                            // The holder still becomes newItem, so its float info sets
                            // lastItemFloated, but it is not listed. With 2 images there are 2
                            // previews and no holder: added += 2 - 1 = 1.
                            added--
                        } else {
                            newItem = newGalleryItem
                            currentWorkingList.add(newItem)
                        }
                    }
                    12 -> {
                        closeOutTextView(currentWorkingList)
                        val position = (counter as PullQuote).placement
                        newItem = PullQuoteItem(position, counter)
                        currentWorkingList.add(newItem)
                    }
                    13 -> {
                        closeOutTextView(currentWorkingList)
                        val backstoryItem = counter as BackstoryItem
                        newItem = EmbeddedBackstoryViewHolder(backstoryItem)
                        currentWorkingList.add(newItem)
                    }
                    14 -> {
                        closeOutTextView(currentWorkingList)
                        val embeddedItem = counter as EmbeddedItem
                        newItem = EmbeddedParentViewHolder(embeddedItem)
                        currentWorkingList.add(newItem)
                    }
                    17 -> {

                        // Close out the previous text view
                        closeOutTextView(currentWorkingList)
                        val nativePlayableMedia = counter as AnimatedVideoItem

                        // Only add animated video that has both a thumbnail and media URL
                        if (nativePlayableMedia.imageURL != null && nativePlayableMedia.imageURL.isNotEmpty() && !TextUtils
                                .isEmpty(nativePlayableMedia.mediaURL)
                        ) {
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
                    5 -> {

                        // Close out the previous text view
                        closeOutTextView(currentWorkingList)
                        val nativeVideoItem = counter as VideoItem

                        // A video with no media URL is dropped, and newItem stays null.
                        if (!TextUtils.isEmpty(nativeVideoItem.mediaURL)) {
                            val placement = nativeVideoItem.placement
                            val bottomPadding = counter.bottomPadding
                            val topPadding = counter.topPadding
                            // The host is compared to POSTTV ignoring case. Those videos play
                            // inline. Every other host becomes a PlayableMediaContentItem that
                            // carries the width factor.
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
                    21 -> {
                        closeOutTextView(currentWorkingList)
                        val facebookItem = counter as FacebookItem
                        if (null != facebookItem) {
                            currentWorkingList.add(facebookItem)
                        }
                    }
                    22 -> {
                        closeOutTextView(currentWorkingList)
                        val podcastItem = counter as PodcastItem
                        currentWorkingList.add(podcastItem)
                    }
                    19 -> {
                        val listItem = counter as ListItem
                        val listContent = listItem.content
                        val subType = listItem.subType

                        if (builder.isNotEmpty()) {
                            builder.append("\n")
                        }

                        if (lastItemFloated) {
                            builder.append("\n")
                        }

                        // Unlike HTML paragraphs, list items have no five-paragraph limit. After a
                        // floated item they stay in the same text view and close only the block
                        // when the subtype changes.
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

                        if (listContent != null) {

                            val style = themeHelper.resolveResource(2131886776)

                            // One span instance is passed to every formatted row of this list.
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

                // Text items leave newItem null, so lastItemFloated keeps the value set by the
                // last non-text item.
                if (newItem != null) {
                    val floatAndWidth = resolveFloatAndWidthInfo(newItem, true)

                    // Prepare for the next pass through the loop
                    lastItemFloated = floatAndWidth.floatType != 0
                    // The pooled instance may be handed out again by obtain, so it is read before
                    // being recycled and is not used afterwards.
                    floatAndWidth.recycle()
                }

                // remember the index before the first story item that follows
                // the header items
                val position = currentWorkingList.size - added - 1
                // This is set only once, at the first non-header item whose mapped preceding entry
                // is a header. The bounds checks keep the computed position inside articleItems.
                if (!counter.isHeader() && currentWorkingList.size > 1 && position > 0 && position < articleItems.size &&
                    articleItems[position] != null && articleItems[position]!!.isHeader() && firstStoryItemIndex == -1
                ) {
                    firstStoryItemIndex = index - 1
                }
            }

            // The loop above could have ended with more text to add
            if (builder.isNotEmpty()) {
                closeOutTextView(currentWorkingList)
            }

            if (firstStoryItemIndex >= 0) {
                val gapItemIndex = firstStoryItemIndex + 1
                if (gapItemIndex < currentWorkingList.size) {
                    // The gap marker goes at list position firstStoryItemIndex + 1, which is the
                    // loop index of that item. It is skipped when that position is past the end of
                    // the list.
                    currentWorkingList.add(gapItemIndex, "STORY_GAP")
                }
            }

            // Footer rows are added only for a full build with items. The carousel appears only on
            // non-tablet layouts. Order: carousel, login promo, tagline last.
            if (articleItems != null && addFooter) {
                if (!parentFragment.isTablet) {
                    currentWorkingList.add(CarouselHelper.Carousel())
                }

                if (shouldAddAmazonFTLoginPromo) {
                    currentWorkingList.add(AmazonFTLoginPromoModel())
                }

                currentWorkingList.add(Tagline())
            }

            return currentWorkingList.backingList
        }
    }

    /**
     * This class carries no data and marks the footer tagline row.
     */
    internal inner class Tagline

    /**
     * Each instance carries either video data or image data. The image constructor sets videoData
     * to null.
     */
    protected open inner class PlayableMediaContentItem : MediaContentItem {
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
            this.videoData = null
        }
    }

    protected inner class InstagramContentItem : PlayableMediaContentItem {

        val instagramItem: InstagramItem

        constructor(position: String?, videoData: VideoData?, nativeInstagramItem: InstagramItem) : super(position, videoData, null) {
            this.instagramItem = nativeInstagramItem
        }

        constructor(position: String?, imageData: ImageData?, nativeInstagramItem: InstagramItem) : super(position, imageData, null) {
            this.instagramItem = nativeInstagramItem
        }
    }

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
         * A tweet without video gets an empty position and an empty ImageData.
         */
        constructor(tweetItem: TweetItem) : super("", ImageData(), null) {
            this.tweetItem = tweetItem
        }
    }

    protected inner class InlinePlayableMediaContentItem(
        var videoItem: VideoData?,
        var bottomPadding: Int?,
        var topPadding: Int?
    )

    protected inner class PullQuoteItem(position: String?, val itemData: PullQuote) {
        /**
         * The placement string is converted once, when the item is created.
         */
        var floatPosition: Int = UIUtils.floatPositionToIntValue(position)

    }

    inner class EmbeddedBackstoryViewHolder(backstoryItem: BackstoryItem) :
        EmbeddedParentViewHolder(backstoryItem) {
        var backupText: String? = null
            internal set
        private var backupUrl: String? = null

        init {
            this.backupText = backstoryItem.getBackupText()
            this.backupUrl = backstoryItem.getBackupImage()

            // Blank text is stored as null, so only a null check is needed. Because of `it <= '
            // '`, control characters count as blank too.
            if (backupText != null && backupText!!.trim { it <= ' ' }.isEmpty()) {
                backupText = null
            }

            if (backupUrl != null && backupUrl!!.trim { it <= ' ' }.isEmpty()) {
                backupUrl = null
            }
        }
    }

    inner class EmbeddedParentGalleryViewHolder(item: GalleryItem) :
        EmbeddedParentViewHolder() {
        val galleryItem: GalleryItem
        val widthFactor: Int

        init {
            this.galleryItem = item

            // Check to see if full bleed
            this.widthFactor = if (item.getWidthFactor() != null && item.getWidthFactor().equals("full-bleed", true)) 1 else 0
        }

        override fun getUrl(): String? {
            return if (galleryItem == null) {
                null
            } else galleryItem.getContenturl()
        }
    }

    class ImageData {
        var imageCaption: String? = null
        var imageHeight: Int? = null
        var imageUrl: String? = null
        var imageWidth: Int? = null
    }
}
