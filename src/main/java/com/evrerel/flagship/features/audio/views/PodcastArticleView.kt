/*
 * Shows one podcast episode as a card with title, subtitle, artwork and duration, and starts or
 * pauses playback through PodcastManager when tapped. The public bind fills in text, image and day
 * or night colours; the private bind sets the click handler and subscribes to mediaStateSubject so
 * the buttons and status follow the playback state of the item with the same mediaId. If the
 * application context is a PodcastApplication, that subscription starts at the end of the public
 * bind and lasts until unbind() is called. Otherwise it starts on attach to the window and ends on
 * detach.
 */
package com.evrerel.flagship.features.audio.views

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.session.PlaybackState
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.evrerel.flagship.features.audio.MediaItemData
import com.evrerel.flagship.features.audio.PodcastApplication
import com.evrerel.flagship.features.audio.PodcastManager
import com.evrerel.flagship.features.audio.PodcastPlayerActivity
import com.evrerel.flagship.features.audio.R
import com.evrerel.flagship.features.audio.config.PodcastConfig

import rx.Subscription

class PodcastArticleView : FrameLayout {

    private var item: MediaItemData? = null
    private var isNightMode: Boolean = false
    /**
     * Views are looked up lazily on first use, after the constructor has inflated the layout; the
     * !! throws if the layout lacks the id.
     */
    private val root: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.rl_native_audio_article_view_root)!! }
    private val title: TextView by lazy { findViewById<TextView>(R.id.tv_native_audio_article_view_title)!! }
    private val episode: TextView by lazy { findViewById<TextView>(R.id.tv_native_audio_article_view_episode_title)!! }
    private val status: TextView by lazy { findViewById<TextView>(R.id.tv_native_audio_article_view_status)!! }
    private val image: ImageView by lazy { findViewById<ImageView>(R.id.iv_native_audio_article_view_image)!! }
    private val playButton: ImageView by lazy { findViewById<ImageView>(R.id.exo_play)!! }
    private val pauseButton: ImageView by lazy { findViewById<ImageView>(R.id.exo_pause)!! }
    private val loadingSpinner: ProgressBar by lazy { findViewById<ProgressBar>(R.id.loadingSpinner)!! }
    /**
     * Duration of the bound item, reused whenever the status falls back to the idle label; null
     * drops the time suffix.
     */
    private var time: Long? = null
    /**
     * Kept so a later bind or unbind can cancel the current subscription.
     */
    private var mediaStateSub: Subscription? = null
    /**
     * Set by the subscription while this item is playing, buffering or connecting, so a tap pauses
     * instead of starting playback.
     */
    private var isCurrentMediaActive: Boolean = false
    /**
     * Chooses the lifecycle: true starts observing in the public bind, false ties observing to
     * window attach and detach.
     */
    private val isRainbow: Boolean

    constructor(context: Context) : this(context, null)
    /**
     * attributeSet is ignored; the layout is inflated into this view before any lazy view is read.
     */
    private constructor(context: Context, attributeSet: AttributeSet?) : super(context) {
        inflate(context, R.layout.native_audio_article_view, this)
        isRainbow = (context.applicationContext is PodcastApplication)
    }

    fun bind(mediaItemData: MediaItemData, isNightMode: Boolean) {
        item = mediaItemData
        this.isNightMode = isNightMode
        val titleText = mediaItemData.title
        val episodeText = mediaItemData.subtitle
        val imageURL = mediaItemData.albumArtUrl
        time = mediaItemData.duration

        // Example: title "Daily" becomes "Daily Podcast" with only characters 0 to 5, the title
        // itself, in bold.
        val titleString = SpannableString("$titleText Podcast")
        titleString.setSpan(StyleSpan(Typeface.BOLD), 0, titleText.length, 0)
        title.text = titleString

        // The application may rewrite the artwork URL for a thumbnail; without a
        // PodcastApplication the raw URL is loaded.
        val url = (context.applicationContext as? PodcastApplication)?.getThumbnailImageRequestURL(imageURL) ?: imageURL
        // Nothing is shown while loading; the placeholder drawable appears only if the load fails.
        Picasso.get().load(url).noPlaceholder().error(R.drawable.wp_placeholder_medium).into(image, null)

        episode.text = episodeText
        setStatus(context.getString(R.string.listen), time)
        val textColor = if (isNightMode) R.color.podcast_article_view_text_color_night else R.color.black
        title.setTextColor(ContextCompat.getColor(context, textColor))
        episode.setTextColor(ContextCompat.getColor(context, textColor))
        status.setTextColor(ContextCompat.getColor(context, textColor))
        if (isNightMode) {
            root.setBackgroundResource(R.drawable.native_audio_article_view_background_night)
            playButton.setImageResource(R.drawable.podcast_btn_play_night)
            pauseButton.setImageResource(R.drawable.podcast_btn_pause_night)
        } else {
            root.setBackgroundResource(R.drawable.native_audio_article_view_background)
            playButton.setImageResource(R.drawable.podcast_btn_play)
            pauseButton.setImageResource(R.drawable.podcast_btn_pause)
        }

        // The click handler and subscription need item and isNightMode, so they are set up only
        // after both are stored.
        if(isRainbow) {
            bind()
        }
    }

    private fun setStatus(statusText: String, time: Long? = null) {
        // formatElapsedTime reads the value as seconds, so 125 gives a suffix of " - 2:05".
        val statusStr = if (time == null) statusText else statusText + " - " + DateUtils.formatElapsedTime(time)
        val statusSpan = SpannableString(statusStr)
        // Only the label is bold; the duration suffix stays normal.
        statusSpan.setSpan(StyleSpan(Typeface.BOLD), 0, statusText.length, 0)
        status.text = statusSpan
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Views outside a PodcastApplication observe playback only while attached.
        if(!isRainbow) {
            bind()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if(!isRainbow) {
            unbind()
        }
    }

    /**
     * Starts in the idle state; the first matching emission then corrects the buttons and status.
     */
    private fun bind() {
        playButton.visibility = VISIBLE
        pauseButton.visibility = GONE
        loadingSpinner.visibility = GONE
        // A tap does nothing until an item with a non-null mediaId has been bound.
        setOnClickListener {
            item?.let { item ->
                item.mediaId?.let { mediaID ->
                    if (isCurrentMediaActive) {
                        PodcastManager.pause(context)
                    } else {

                        (context?.applicationContext as? PodcastApplication)?.let { application ->
                            val config = PodcastConfig.Builder(mediaID)
                                    .eventListener(application.podcastEventListener)
                                    .build()
                            PodcastManager.play(application as Application, config)
                        }

                        // The player screen opens even when the context gives no
                        // PodcastApplication and no playback was started.
                        val intent = Intent(context, PodcastPlayerActivity::class.java)
                        intent.putExtra("nightMode", isNightMode)
                        ContextCompat.startActivity(context, intent, null)
                    }
                }

            }
        }
        // Drops any earlier subscription so that repeated binds do not stack listeners on the
        // subject.
        mediaStateSub?.unsubscribe()
        mediaStateSub = PodcastManager.getInstance().mediaStateSubject.subscribe { mediaItem ->
            mediaItem?.let { mediaItem ->
                mediaItem.mediaId?.let { mediaID ->
                    if (mediaID == item?.mediaId) {
                        when (mediaItem.playbackState) {
                            PlaybackState.STATE_PLAYING -> {
                                setStatus("Now Playing")
                                loadingSpinner.visibility = View.GONE
                                playButton.visibility = GONE
                                pauseButton.visibility = VISIBLE
                                isCurrentMediaActive = true
                            }
                            // Buffering and connecting count as active, so a tap during loading
                            // pauses rather than starting again.
                            PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING -> {
                                setStatus("Buffering")
                                playButton.visibility = GONE
                                pauseButton.visibility = GONE
                                loadingSpinner.visibility = View.VISIBLE
                                isCurrentMediaActive = true
                            }
                            else -> {
                                // Any other state, such as paused or stopped, restores the idle
                                // label with its duration and the play button.
                                setStatus(context.getString(R.string.listen), time)
                                loadingSpinner.visibility = GONE
                                pauseButton.visibility = GONE
                                playButton.visibility = VISIBLE
                                isCurrentMediaActive = false
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Public so hosts in PodcastApplication, where detach does not unbind, can release the click
     * listener and the subscription.
     */
    fun unbind() {
        setOnClickListener(null)
        mediaStateSub?.unsubscribe()
        mediaStateSub = null
    }
}
