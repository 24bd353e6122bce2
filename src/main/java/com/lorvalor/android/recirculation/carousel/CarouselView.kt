/*
 * Inflates a vertical layout that holds a horizontal RecyclerView of cards and a progress view.
 * initLayout stores the image loader, click listener, night mode and change callback, and shows
 * the progress view until items arrive. carouselItemsFetchListener replaces the items and shows or
 * hides the whole view. Each bound card asks the host for its image and accepts it only while
 * still showing that URL. Touch interception tells the parent whether a drag belongs to the
 * carousel.
 */
package com.lorvalor.android.recirculation.carousel

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvalor.android.recirculation.R

/** Horizontal strip of article cards that lead to other stories. */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Decides whether a drag belongs to the carousel rather than to the list around it. */
    interface CarouselConsumeTouchEventRule {
        /**
         * Default rule: a drag belongs to the carousel when it moved further across than down. For
         * example, dx 30 and dy 10 consume, while dx 10 and dy 10 do not.
         */
        fun shouldConsume(dx: Float, dy: Float): Boolean = Math.abs(dx) > Math.abs(dy)
    }

    interface CarouselItemsFetchListener {
        fun onCarouselItemsFetched(items: List<CarouselViewItem>?)
    }

    /**
     * The adapter reads this list directly; it is refilled in place and never reassigned.
     */
    private val items = ArrayList<CarouselViewItem>()
    private var requestListener: CarouselRequestListener? = null
    private var clickListener: OnCarouseClickedListener? = null
    private var onItemsChanged: (() -> Unit)? = null
    private var nightMode = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Replaceable; an object with no overrides uses the interface's default rule.
     */
    var consumeTouchEventRule: CarouselConsumeTouchEventRule = object : CarouselConsumeTouchEventRule {}
    private val recyclerView: RecyclerView
    private val progress: View

    /**
     * Null counts as an empty list. An empty list hides the whole carousel and a non-empty one
     * shows it; the progress view is hidden either way.
     */
    val carouselItemsFetchListener = object : CarouselItemsFetchListener {
        override fun onCarouselItemsFetched(items: List<CarouselViewItem>?) {
            this@CarouselView.items.clear()
            if (items != null) this@CarouselView.items.addAll(items)
            progress.visibility = View.GONE
            val shownBefore = visibility
            visibility = if (this@CarouselView.items.isEmpty()) View.GONE else View.VISIBLE
            recyclerView.adapter?.notifyDataSetChanged()
            // Each bind of the row fetches again, so the list is told only when the carousel shows
            // or hides: telling it on every fetch rebinds every row of the article in a loop.
            if (visibility != shownBefore) onItemsChanged?.invoke()
        }
    }

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.carousel_layout, this, true)
        recyclerView = findViewById(R.id.rv_carousel)!!
        progress = findViewById(R.id.pb_carousel)!!
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = CardAdapter()
    }

    /**
     * Listeners may be null: a null request listener means no images are asked for, and a null
     * click listener makes cards ignore taps.
     */
    fun initLayout(requestListener: CarouselRequestListener?, clickListener: OnCarouseClickedListener?,
                   nightMode: Boolean, onItemsChanged: () -> Unit) {
        this.requestListener = requestListener
        this.clickListener = clickListener
        this.onItemsChanged = onItemsChanged
        this.nightMode = nightMode
        findViewById<View>(R.id.ll_carousel_root_layout)!!.setBackgroundColor(color(
            if (nightMode) R.color.carousel_background_color_night_mode else R.color.carousel_background_color))
        findViewById<TextView>(R.id.tv_carousel_section_name)!!.setTextColor(color(
            if (nightMode) R.color.carousel_section_name_text_color_night_mode else R.color.carousel_section_name_text_color))
        findViewById<TextView>(R.id.tv_carousel_explore_more)!!.setTextColor(color(
            if (nightMode) R.color.carousel_explore_more_text_color_night_mode else R.color.carousel_explore_more_text_color))
        // Progress shows only while no items are held. The rebind applies the night-mode title
        // color to cards already shown.
        if (items.isEmpty()) progress.visibility = View.VISIBLE
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * The result is the superclass's answer, so this only changes whether the parent may
     * intercept. Deltas are measured from the ACTION_DOWN point.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y }
            // Re-evaluated on every move, so a drag that turns mostly vertical passes false and
            // lets the parent intercept again.
            MotionEvent.ACTION_MOVE -> parent?.requestDisallowInterceptTouchEvent(
                consumeTouchEventRule.shouldConsume(ev.x - downX, ev.y - downY))
        }
        return super.onInterceptTouchEvent(ev)
    }

    private class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.iv_carousel_image)!!
        val title: TextView = view.findViewById(R.id.tv_carousel_title)!!
        val byline: TextView = view.findViewById(R.id.tv_carousel_byline)!!
    }

    private inner class CardAdapter : RecyclerView.Adapter<CardHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CardHolder(LayoutInflater.from(parent.context).inflate(R.layout.carousel_recycleview_item, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: CardHolder, position: Int) {
            val item = items[position]
            holder.title.text = item.headline
            holder.title.setTextColor(color(if (nightMode) R.color.carousel_section_name_text_color_night_mode else R.color.carousel_title_text_color))
            holder.byline.text = item.byline
            holder.byline.visibility = if (item.byline.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Image and tag are cleared before any request, so a reused holder neither shows nor
            // accepts an earlier card's bitmap.
            holder.image.setImageDrawable(null)
            holder.image.tag = null
            val url = item.imageUrl
            if (url != null) {
                holder.image.tag = url
                requestListener?.makeImageRequest(url, object : OnCarouselImageLoadedListener {
                    override fun onBitmapLoaded(bitmap: Bitmap) {
                        // The load may finish after the holder was rebound to another card; the
                        // tag check drops a bitmap whose URL no longer matches.
                        if (holder.image.tag == url) holder.image.setImageBitmap(bitmap)
                    }
                })
            }
            // The position is read at tap time, so it is the card's current one; it is
            // RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
            holder.itemView.setOnClickListener { clickListener?.onCardClicked(item.url, holder.bindingAdapterPosition) }
        }
    }
}
