package com.lorvalor.rainbow.adapters

import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter
import android.widget.Toast
import com.android.volley.Response
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.activities.EmbededContentActivity
import com.lorvalor.rainbow.activities.NativeFullVideoActivity
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.TrackingInfo
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.GenericImage
import com.lorvalor.rainbow.model.nativecontent.ImageItem
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.VideoSource
import com.lorvalor.rainbow.network.NativeArticleRequest
import com.lorvalor.rainbow.text.TextAppearanceFabric
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Measurement
import com.lorvalor.rainbow.views.EmbeddedArticleView
import com.lorvalor.rainbow.views.ExpandingFlowableListView
import com.lorvalor.rainbow.views.InlineMediaView
import com.lorvalor.util.FilterList

open class ArticleContentAdapter : BaseAdapter(), FlowableListAdapter, ArticleFragment.ScrollIdledListener  {
    private var openEmbeddedParent: ExpandingFlowableListView? = null
    private var  openEmbeddedParentItem: EmbeddedParentViewHolder? = null

    var openEmbeddedGalleryParent: ExpandingFlowableListView? = null
    var openEmbeddedGalleryParentItem: EmbeddedParentGalleryViewHolder? = null

    var parentFragment: ArticleFragment? = null
    lateinit var contentItemFilter: FilterList.ItemFilter<Any>

    protected lateinit var context: Context
    protected lateinit var layoutInflater: LayoutInflater

    /** Current themeHelper */
    private lateinit var themeHelper: ThemeHelper

    @JvmField
    protected var article: NativeContent? = null
    var sectionTitle: String? = null

    protected lateinit var contentItems: MutableList<Any>
    @JvmField
    protected var count: Int = 0

    private lateinit var openEmbeddedContentIds: MutableList<Long>
    lateinit var openEmbeddedGalleryContentIds: MutableList<Long>

    class ImageData {
        var imageUrl: String? = null
        var imageCaption: String? = null
        var imageWidth: Int? = null
        var imageHeight: Int? = null
    }

    protected inner class PlayableMediaContentItem : MediaContentItem {
        val videoData: VideoData?

        constructor(caption: String?, videoData: VideoData?, widthFactor: String?) : super(caption, null, null, widthFactor) {
            this.videoData = videoData
        }

        constructor(caption: String?, imageData: ImageData?, widthFactor: String?) : super(caption, null, imageData, widthFactor) {
            videoData = null
        }
    }

    inner class EmbeddedArticleDivider

    inner class EmbeddedParentGalleryViewHolder(val galleryItem: GalleryItem) : EmbeddedParentViewHolder() {
        /**
         * Only "full-bleed", in any letter case, gives 1. Null or any other value gives 0.
         */
        val widthFactor: Int = if (galleryItem.widthFactor != null && galleryItem.widthFactor!!.equals("full-bleed", ignoreCase = true)) 1 else 0

        override fun getUrl(): String? {
            val galleryItem: GalleryItem? = this.galleryItem
            if (galleryItem == null) {
                return null
            }
            return galleryItem.contenturl
        }
    }

    /**
     * Returns null when the reused or inflated view is not an InlineMediaView.
     */
    private fun getMediaView(position: Int, convertView: View?, layoutId: Int): InlineMediaView? {
        val view =  convertView ?: layoutInflater.inflate(layoutId, null)
        val inlineMediaView = view as? InlineMediaView ?: return null

        // Recycled views keep their old image, click handler and content, so they are cleared
        // before rebinding.
        inlineMediaView.resetContent()
        view.setOnClickListener(null)
        val contentItem = getItem(position) as MediaContentItem?

        if (contentItem == null ) {
            inlineMediaView.visibility = View.GONE
            return inlineMediaView
        }

        val mediaItem: GenericImage? = contentItem.mediaItem
        val imageData: ImageData? = contentItem.imageData

        val imageUrl: String?
        val caption: CharSequence?

        if ( imageData != null ) {
            imageUrl = imageData.imageUrl
            caption = imageData.imageCaption
        } else {
            imageUrl = getImageUrl(mediaItem)
            caption = getCaption(mediaItem?.imageCaption, null)
        }
        val hyperLink: String? = mediaItem?.hyperLink
        // With no mediaItem, hasLink is true but hyperLink is null, so the link branch below is
        // not taken.
        val hasLink: Boolean = if ( mediaItem == null ) true else TextUtils.isEmpty(mediaItem.hyperLink).not()
        if (mediaItem is ImageItem && mediaItem.isUpscale) {
            inlineMediaView.setUpScale(true)
        }
        inlineMediaView.clearImageByDetachFromWindow(false)

        // The trim drops spaces and control characters, so a blank URL hides the view.
        if (imageUrl != null && imageUrl.trim { it <= ' ' }.isNotEmpty()) {
            inlineMediaView.resetContent()
            var intrinsicWidth = -1
            var intrinsicHeight = -1
            if ( imageData != null ) {
                // When imageData is present, both dimensions must be set, or these casts throw.
                intrinsicWidth = imageData.imageWidth as Int
                intrinsicHeight = imageData.imageHeight as Int
            } else if ( mediaItem != null ) {
                intrinsicWidth = mediaItem.imageWidth ?: -1
                intrinsicHeight = mediaItem.imageHeight ?: -1
            }
            // -1 marks an unknown size. Space is reserved only when the width is positive.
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
        // Only a widthFactor of 1 gets the side inset on the caption. Any other value gets none.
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
        // Only the vertical padding is replaced. The layout's own horizontal padding is kept.
        view.setPadding(view.paddingLeft, topPadding, view.paddingRight, bottomPadding)

        inlineMediaView.overlayView.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View) {
                // imageUrl is the value captured when the row was bound.
                if (!TextUtils.isEmpty(imageUrl))
                    openFullscreenImage(this@ArticleContentAdapter, imageUrl)
            }
        })
        // Precedence is a hyperlink first, then double-tap zoom unless suppressZoom is set,
        // otherwise no handler.
        if ( hasLink && !TextUtils.isEmpty(hyperLink)) {
            view.setOnClickListener(MediaOnClickListener(mediaItem))
        } else if (mediaItem != null && mediaItem.suppressZoom.not()) {
            view.setOnClickListener(DoubleTapOverlayListener(inlineMediaView))
        } else {
            view.setOnClickListener(null)
        }
        return inlineMediaView
    }

    private fun getPlayableMediaView(position: Int, convertView: View?, layoutId: Int): InlineMediaView? {
        var inlineMediaView: InlineMediaView
        // Any other recycled view is replaced. The inflated root must be an InlineMediaView, or
        // the cast throws.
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
            // Upscaling applies only to YouTube or Vimeo hosts, matched case-insensitively against
            // the enum names.
            if (videoData.upScale
                    && (VideoSource.YOUTUBE.name.equals(videoData.videoHost, ignoreCase = true) || VideoSource.VIMEO.name.equals(videoData.videoHost, ignoreCase = true))) {
                inlineMediaView.setUpScale(true)
            }
        }
        // A prefix is always passed, so getCaption returns at least the label here.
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

        inlineMediaView.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View) {
                // The item is read at click time, and tracking is sent before the player activity
                // starts.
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
        var img_top: Spanned? = null
        if ( originalTextString != null && !originalTextString.isEmpty() ) {
            img_top = Html.fromHtml(originalTextString)
        }
        val builder = SpannableStringBuilder()
        if (img_top != null && img_top.isNotEmpty() ) {
            val position = builder.length
            builder.append(img_top)
            // The style span covers only the appended caption text.
            builder.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(R.style.article_image_caption)), position, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (labelPrefix != null) {
            // Inserting at 0 shifts the caption span along with its text, so both spans stay on
            // their own characters. With a 7-character prefix and a 2-character caption, the label
            // span covers 0..7 and the caption span covers 7..9.
            builder.insert(0, labelPrefix)
            builder.setSpan(TextAppearanceFabric.initGlobalFontAdjustmentSpan(context, themeHelper.resolveResource(R.style.footnote_label)), 0, labelPrefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (builder.isEmpty()) {
            return null
        }

        // Links are collected only after the prefix is inserted, so the span offsets passed to
        // makeLinkClickable are final.
        val links = builder.getSpans(0, builder.length, URLSpan::class.java)
        if (links != null) for (link in links) {
            makeLinkClickable(builder, link)
        }

        return builder
    }

    private fun setupEmbeddedListener(convertView: EmbeddedArticleView, embeddedParentItem: EmbeddedParentViewHolder, listView: ExpandingFlowableListView?) {
        convertView.setOpenClickListener(object:View.OnClickListener {
            override fun onClick(v: View) {
                if (!embeddedParentItem.isOpen) {
                    // A non-null contentRequest means a load is in flight, so further open taps
                    // are ignored until it succeeds or fails.
                    if (embeddedParentItem.contentRequest == null) {
                        embeddedParentItem.contentRequest = NativeArticleRequest(embeddedParentItem.getUrl(), Response.Listener<NativeContent> {

                            val embeddedContent = it
                            // Children and omnitureData are built once from the first response and
                            // reused when the item is opened again. The divider is always the last
                            // child.
                            if (embeddedParentItem.children==null) {
                                val children = getContentItemsFromArticle(embeddedContent.getItems(), false, this@ArticleContentAdapter.contentItemFilter)
                                embeddedParentItem.children = children

                                children.add(EmbeddedArticleDivider())
                                embeddedParentItem.omnitureData = embeddedContent.omniture
                            }
                            if (listView !=null) {
                                // The list animates using the ids of the children before they are
                                // inserted, so the rows it expects match the ones that appear.
                                listView.animateChangedAdapterContents(getItemIds(embeddedParentItem.children!!),null)
                            }

                            openEmbeddedParentItem = embeddedParentItem
                            openEmbeddedParent = listView

                            insertEmbeddedContent(embeddedParentItem)

                            // Each id is recorded only once, so reopening the same item never adds
                            // a duplicate.
                            if ( openEmbeddedParentItem?.let { openEmbeddedContentIds.contains(stableItemId(this@ArticleContentAdapter, it)) } == false ) {
                                openEmbeddedParentItem?.let { openEmbeddedContentIds.add(stableItemId(this@ArticleContentAdapter, it)) }
                            }

                            convertView.setOpenCloseButton(true)
                            embeddedParentItem.isOpen = true
                            // count must match contentItems before notifyDataSetChanged, or the
                            // adapter reports a stale size.
                            count = contentItems.size
                            embeddedParentItem.contentRequest = null
                            this@ArticleContentAdapter.notifyDataSetChanged()
                            val trackingInfo = TrackingInfo()
                            trackingInfo.pageName = embeddedParentItem.getUrl()
                            trackingInfo.contentAuthor = embeddedParentItem.byline
                            Measurement.mongoDbTrack(embeddedParentItem.getUrl(), Measurement.trackNavigation(context, "embedded", if ((Utils.isPhone(context))) "page-load" else "article", embeddedParentItem.omnitureData!!.contentSubsection, embeddedParentItem.omnitureData!!.pageName, embeddedParentItem.omnitureData!!.contentType, "", null, null, false))

                        }
                        , Response.ErrorListener {
                            // Clearing the request lets the next tap retry. The item stays closed
                            // and its button is unchanged.
                            embeddedParentItem.contentRequest = null
                            Log.w("ArticleContentAdapter", String.format("onErrorResponse(VolleyError=%s) or bad article link %s", it.message, embeddedParentItem.getUrl()))
                        })
                        RainbowApplication.getInstance().requestQueue.add(embeddedParentItem.contentRequest)
                    }
                } else {
                    // A close tap is ignored while a load is still in flight for this item.
                    if (embeddedParentItem.contentRequest == null) {
                        collapseEmbedded(this@ArticleContentAdapter, embeddedParentItem, listView)
                        convertView.setOpenCloseButton(false)
                        embeddedParentItem.isOpen = false
                    }
                }
            }
        })
    }

    private fun setupEmbeddedPhoneListener(linkViewId: Int, shareViewId: Int, convertView: View, embeddedParentItem: EmbeddedParentViewHolder, backStory : Boolean) {
        val openLink = convertView.findViewById<View>(linkViewId)
        val shareLink = convertView.findViewById<View>(shareViewId)
        openLink?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(context, EmbededContentActivity::class.java)
                intent.putExtra(EmbededContentActivity.ContentUrlParam, embeddedParentItem.getUrl())
                intent.putExtra(EmbededContentActivity.HeadlineParam, embeddedParentItem.headline)
                // The backstory extra is added only for backstory links. The same flag picks the
                // tracking label.
                if (backStory) {
                    intent.putExtra(EmbededContentActivity.BackStoryParam, true)
                }
                val trackingInfo = TrackingInfo()
                trackingInfo.pageName = embeddedParentItem.getUrl()
                trackingInfo.contentAuthor = embeddedParentItem.byline
                Measurement.mongoDbTrack(embeddedParentItem.getUrl(), Measurement.trackNavigation(context, "embedded", if ((backStory)) "backstory" else "collection", sectionTitle, embeddedParentItem.headline, "article", "", null, null, false))

                context.startActivity(intent)
            }
        })
        shareLink?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // article must be set by the time of the click. sourceUrl is preferred, and
                // shareUrl is used when sourceUrl is empty.
                val originalUrl = article!!.shareUrl
                val possibleSourceUrl = article!!.sourceUrl
                val url: String?
                url = if ( !TextUtils.isEmpty(possibleSourceUrl)) possibleSourceUrl else originalUrl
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
     * Items whose id is negative are left out of the set.
     */
    private fun getItemIds(contentItems: List<Any>): Set<Long> {
        val ids = HashSet<Long>(contentItems.size)
        for (i in contentItems) {
            val id = getItemId(i)
            if (id >= 0) {
                ids.add(id)
            }
        }
        return ids
    }

    /**
     * This does nothing unless both the open item and its list were recorded by a successful open.
     */
    fun closeEmbeddedArticle() {
        if ( openEmbeddedParentItem != null && openEmbeddedParent != null ) {
            closeOutEmbeddedContent(openEmbeddedParentItem!!, openEmbeddedParent!!, false, false)
            pauseAllInlineContent()
        }
    }

    fun closeEmbeddedGallery(adjustOverride: Boolean, cancelScrollAnimation: Boolean) {
        if ( openEmbeddedGalleryParentItem != null && openEmbeddedGalleryParent != null ) {
            closeOutEmbeddedContent(openEmbeddedGalleryParentItem!!, openEmbeddedGalleryParent!!,adjustOverride, cancelScrollAnimation)
            pauseAllInlineContent()
        }
    }

    companion object {

        fun pauseTextToSpeech() {
            RainbowApplication.getInstance().getTextToSpeechController().pause(false)
        }

    }

    fun closeOutEmbeddedContent(embeddedParentItem: EmbeddedParentViewHolder, listView: ExpandingFlowableListView?, adjustOverride: Boolean, cancelScrollAnimation: Boolean) {
        val isGallary = embeddedParentItem is EmbeddedParentGalleryViewHolder
        // Galleries skip the collapse animation. Other embedded items animate the removal of their
        // children's ids.
        if (listView != null && !isGallary) {
            listView.animateChangedAdapterContents(null, this.getItemIds(embeddedParentItem.children!!))
        }
        removeEmbeddedContent(embeddedParentItem)
        if ( parentFragment != null ) {
            if (isGallary) {
                parentFragment!!.setGalleryCloseBarVisibility(false)
            } else
                parentFragment!!.setCloseBarVisibility(false)
        }

        if (isGallary) {
            if (openEmbeddedGalleryContentIds.contains(this.getItemId( embeddedParentItem))) {
                openEmbeddedGalleryContentIds.remove(getItemId(embeddedParentItem))
            }
        } else {
            if (openEmbeddedContentIds.contains(this.getItemId( embeddedParentItem))) {
                openEmbeddedContentIds.remove(getItemId(embeddedParentItem))
            }
        }
        embeddedParentItem.isOpen = false
        // count is resynced after removal and before the notify, as on open.
        count = contentItems.size
        notifyDataSetChanged()

        if (parentFragment != null && !cancelScrollAnimation) {

            if (adjustOverride) {
                // This scrolls to the row just after the parent, clamped to the last index. A
                // parent at index 4 of 10 scrolls to 5, and one at index 9 stays at 9. A missing
                // parent gives indexOf -1, so the sum is 0 and no scroll happens.
                val overrideItemId = contentItems.indexOf(embeddedParentItem) + 1
                if (overrideItemId > 0)
                    parentFragment!!.scrollToListItem(Math.min(overrideItemId, contentItems.size - 1))
            } else {
                var embeddedParentItemPosition = embeddedParentItem.position
                // Galleries scroll three rows above their parent, floored at 0. Position 2 becomes
                // -1, which is clamped to 0.
                if (isGallary) embeddedParentItemPosition -= 3
                val overrideItemId = Math.max(embeddedParentItemPosition, 0)
                parentFragment!!.scrollToListItem(overrideItemId)
            }
        }

        // This event is sent for gallery and non-gallery items alike.
        Measurement.trackInlineGallery(context, "embedded", "collection", sectionTitle, embeddedParentItem.getUrl(), "gallery-close")

    }

}
