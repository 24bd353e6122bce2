package com.lorvalor.rainbow.adapters

import android.content.Context
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.BaseAdapter
import com.lorvalor.flowout.FlowableListAdapter
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.fragments.ArticleFragment
import com.lorvalor.rainbow.model.TextToSpeechUtterance
import com.lorvalor.rainbow.model.nativecontent.PullQuote
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.views.TextToSpeechFlowableTextView
import com.lorvalor.rainbow.views.TextToSpeechTextView
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

open class ArticleContentAdapter : BaseAdapter, FlowableListAdapter, ArticleFragment.ScrollIdledListener {
    var currentUtteranceKey: String? = null

    // Maps each content item to its id
    private val idMap: MutableMap<Any?, Long>
    protected var contentItems: List<Any>? = null
    protected val context: Context
    private val themeHelper: ThemeHelper
    private val canFloatDefault: Boolean

    protected class InlinePlayableMediaContentItem(var videoItem: VideoData, var bottomPadding: Int?, var topPadding: Int?)

    protected class PullQuoteItem(quotePlacement: String, val itemData: PullQuote) {
        var floatPosition: Int = UIUtils.floatPositionToIntValue(quotePlacement)
    }

    /**
     * Pooled result of resolveFloatAndWidthInfo; callers must read the fields before recycle(),
     * because the instance may be handed out again by the next obtain().
     */
    internal class FloatAndWidthInfo private constructor() {
        var floatType: Int = 0
        var widthFactor: Int = 0

        private fun init(floatType: Int, widthFactor: Int) {
            this.floatType = floatType
            this.widthFactor = widthFactor
        }

        /**
         * Returns this instance to the pool; it must not be used afterwards.
         */
        fun recycle() {
            queue.offer(this)
        }

        companion object {
            /**
             * Shared pool of at most five instances; offer() silently drops extras when full, and
             * poll() returns null when empty, so obtain() then allocates a new one.
             */
            private val queue: Queue<FloatAndWidthInfo> = ArrayBlockingQueue<FloatAndWidthInfo>(5)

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
     * Returns -1 unless the item floats as type -1 or 1. For example, with parentWidth 1080 and
     * padding 40, the available width is 1000, and a 0.50 factor gives 500 + 40 = 540.
     */
    override fun getMaxWidth(position: Int, parentWidth: Int): Int {
        val contentItem = getItem(position)
        val floatAndWidthInfo = resolveFloatAndWidthInfo(contentItem, false)
        val info = floatAndWidthInfo.floatType
        val widthFactor = floatAndWidthInfo.widthFactor

        val imagePadding = context.resources
                .getDimensionPixelSize(R.dimen.article_content_padding)
        // Padding is removed from both sides before scaling, then added back once.
        val availableWidth = parentWidth - 2 * imagePadding

        // Limits vertical videos to 40% width, other elements to 50%
        var maxWidth = -1
        if (info == -1 || info == 1) {
            val factor: Float
            if (widthFactor == 0) {
                factor = if (contentItem is InlinePlayableMediaContentItem && contentItem.videoItem.vertical == true)
                    0.40f
                else
                    0.50f
            } else {
                // Items with a width factor take a quarter of the width
                factor = 0.25f
            }
            maxWidth = (availableWidth * factor).toInt() + imagePadding
        }
        // Recycled only after both fields have been copied out.
        floatAndWidthInfo.recycle()
        return maxWidth
    }

    override fun getFloatType(position: Int): Int {
        val floatAndWidthInfo = resolveFloatAndWidthInfo(getItem(position), false)
        val floatType = floatAndWidthInfo.floatType
        floatAndWidthInfo.recycle()
        return floatType
    }

    /**
     * Returns (0, 0) for null, non-media and non-quote items. Pull quotes float only when canFloat
     * holds, and their widthFactor is always 0.
     */
    private fun resolveFloatAndWidthInfo(contentItem: Any?, force_float: Boolean): FloatAndWidthInfo {
        var info = 0
        val canFloat = force_float || canFloatDefault
        if (contentItem == null) {
            return FloatAndWidthInfo.obtain(0, 0)
        }
        val isAticleMedia = contentItem is MediaContentItem
        val isVideoMedia = contentItem is InlinePlayableMediaContentItem
        if (!isAticleMedia && !isVideoMedia) {
            if (contentItem is PullQuoteItem) {
                val floatPosition = contentItem.floatPosition
                return FloatAndWidthInfo.obtain(if (canFloat) floatPosition else 0, 0)
            }
            return FloatAndWidthInfo.obtain(0, 0)
        }
        val placement: Int
        var widthFactor: Int

        if (isAticleMedia) {
            val mediaContentItem = contentItem as MediaContentItem
            placement = mediaContentItem.floatPosition
            widthFactor = mediaContentItem.widthFactor
        } else if (isVideoMedia) {
            val inlinePlayableMediaContentItem = contentItem as InlinePlayableMediaContentItem
            placement = inlinePlayableMediaContentItem.videoItem.placement
            widthFactor = inlinePlayableMediaContentItem.videoItem.widthFactor
        } else {
            widthFactor = 0
            placement = 0
        }
        // Only allow items to alter their width if allowed by force_float or configuration
        val canChangeWidth = force_float || context.resources.getBoolean(R.bool.ads_enabled)
        // Width factor 2 is dropped back to 0 unless resizing is allowed; with zero placement it
        // floats as -1.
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

        return FloatAndWidthInfo.obtain(info, widthFactor)
    }

    /**
     * Null for a negative or out-of-range position, or before contentItems is set.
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
     * Items missing from idMap get -1.
     */
    private fun getItemId(item: Any?): Long {
        synchronized(idMap) {
            return if (idMap.containsKey(item)) {
                idMap[item]!!
            } else -1L
        }
    }

    private fun initializeTextToSpeechTextView(view: View, position: Int) {
        if (view is TextToSpeechTextView) {
            val data = getItem(position)
            if (data is SpannableString) {
                // Add utterances for text to speech
                val ttsTextView = view as TextToSpeechTextView
                val s = data as SpannableString
                val sentences = Utils.getSentences(s)
                // An entry stays null when its sentence is empty or is not found in the text.
                val spanUT = arrayOfNulls<String>(sentences.size)
                for (j in sentences.indices) {
                    val sentence = sentences[j]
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
                    ttsTextView.setHighlightSpan(null, currentUtteranceKey, themeHelper.resolveResource(R.attr.highlightForegroundColor), themeHelper.resolveResource(R.attr.highlightBackgroundColor))
                }
            } else {
                val positionStr = if (data != null) data.toString() else ""
                Log.e(TAG, String.format("text-to-speech: bad position(%d) non-spannable(%s) where spannable expected", position, positionStr))
            }
        }
    }

    companion object {
        private val TAG = ArticleContentAdapter::class.java.simpleName
    }
}
