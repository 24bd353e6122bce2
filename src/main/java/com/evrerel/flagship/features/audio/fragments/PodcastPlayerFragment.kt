/*
 * onCreateView inflates the themed player, or the placeholder when no episode was passed.
 * onViewCreated binds the episode and starts two feeds: a subscription to the shared media state,
 * which sets isActive and the play, pause and spinner visibility, and a runnable that moves the
 * seek bar once a second while this episode is active. Play starts the episode through
 * PodcastManager with a config built from its media id, while pause and seek go to the shared
 * player and session. onDestroyView stops both feeds.
 */
package com.evrerel.flagship.features.audio.fragments

import android.app.Application
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evrerel.flagship.features.audio.MediaItemData
import com.evrerel.flagship.features.audio.PodcastApplication
import com.evrerel.flagship.features.audio.PodcastManager
import com.evrerel.flagship.features.audio.R
import com.evrerel.flagship.features.audio.SubscriptionLinksRecyclerAdapter
import com.evrerel.flagship.features.audio.config.PodcastConfig
import com.evrerel.flagship.features.audio.utils.InjectorUtils
import com.google.android.exoplayer2.C
import com.squareup.picasso.Picasso
import rx.Subscription

/**
 * One episode of the full player: art, titles, play/pause, a seek bar and the subscription links.
 * Without an episode ("argMedia") it shows the placeholder.
 */
class PodcastPlayerFragment : Fragment() {
    private var media: MediaItemData? = null
    private var isNightMode = false
    /**
     * True only while this episode is the current one and its state is neither none nor stopped;
     * it gates both progress updates and seeking.
     */
    private var isActive = false
    private var mediaStateSub: Subscription? = null
    private var seekBar: SeekBar? = null
    private var position: TextView? = null
    /**
     * Set while the user holds the seek bar, so the runnable does not pull the thumb back.
     */
    private var dragging = false
    private val handler = Handler(Looper.getMainLooper())
    private val progress = object : Runnable {
        override fun run() {
            val player = PodcastManager.getInstance().exoPlayer?.get()
            // Skips updates until the player knows the duration; the runnable keeps rescheduling
            // itself each second until onDestroyView removes it.
            if (isActive && player != null && !dragging && player.duration != C.TIME_UNSET) {
                // Duration and position are in milliseconds, so the bar's range is too; the label
                // shows whole seconds, e.g. 75000 ms as 01:15.
                seekBar?.max = player.duration.toInt()
                seekBar?.progress = player.currentPosition.toInt()
                position?.text = DateUtils.formatElapsedTime(player.currentPosition / 1000)
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        media = arguments?.getParcelable("argMedia")
        isNightMode = arguments?.getBoolean("nightMode") ?: false
        // A cloned inflater applies the day or night theme to this view only.
        val themed = inflater.cloneInContext(ContextThemeWrapper(activity, if (isNightMode) R.style.NativeAudioNightMode else R.style.NativeAudio))
        return themed.inflate(if (media == null) R.layout.fragment_media_placeholder else R.layout.fragment_podcast_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The placeholder gets no bindings and no progress loop.
        val item = media ?: return
        view.findViewById<TextView>(R.id.tv_podcast_player_title)!!.text = item.subtitle
        view.findViewById<TextView>(R.id.tv_podcast_player_episode_title)!!.text = item.title
        view.findViewById<TextView>(R.id.tv_podcast_player_duration)!!.text =
            item.duration?.let { DateUtils.formatElapsedTime(it / 1000) } ?: ""
        val image = view.findViewById<ImageView>(R.id.iv_podcast_player_image)!!
        if (item.bitmap != null) image.setImageBitmap(item.bitmap) else {
            val app = requireContext().applicationContext as? PodcastApplication
            // Prefers the host's thumbnail URL and falls back to the raw art URL when the host
            // returns null or is not a PodcastApplication.
            Picasso.get().load(app?.getThumbnailImageRequestURL(item.albumArtUrl) ?: item.albumArtUrl).noPlaceholder()
                .error(R.drawable.wp_placeholder_medium).into(image, null)
        }
        val links = item.subscriptionLinks.orEmpty()
        view.findViewById<RecyclerView>(R.id.rv_podcast_subscription_links)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = SubscriptionLinksRecyclerAdapter(context, isNightMode, links)
            // An absent or empty link list hides the list.
            visibility = if (links.isEmpty()) View.GONE else View.VISIBLE
        }
        val playButton = view.findViewById<ImageView>(R.id.exo_play)!!
        val pauseButton = view.findViewById<ImageView>(R.id.exo_pause)!!
        val spinner = view.findViewById<ProgressBar>(R.id.loadingSpinner)!!
        playButton.setImageResource(if (isNightMode) R.drawable.podcast_btn_play_night else R.drawable.podcast_btn_play)
        pauseButton.setImageResource(if (isNightMode) R.drawable.podcast_btn_pause_night else R.drawable.podcast_btn_pause)
        playButton.setOnClickListener { play(item) }
        pauseButton.setOnClickListener { PodcastManager.pause(it.context) }
        position = view.findViewById(R.id.tv_podcast_player_position)
        seekBar = view.findViewById<SeekBar>(R.id.sb_podcast_player_seek)!!.apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                    // While dragging, the label follows the thumb because the runnable is paused.
                    if (fromUser) position?.text = DateUtils.formatElapsedTime(value / 1000L)
                }

                override fun onStartTrackingTouch(bar: SeekBar) {
                    dragging = true
                }

                override fun onStopTrackingTouch(bar: SeekBar) {
                    dragging = false
                    // Seeks to the thumb's value in milliseconds, and only when this episode is
                    // active.
                    if (isActive) InjectorUtils.provideMediaSessionConnection(bar.context).transportControls.seekTo(bar.progress.toLong())
                }
            })
        }
        mediaStateSub = PodcastManager.getInstance().mediaStateSubject.subscribe { state ->
            val current = state?.mediaId == item.mediaId
            // Any state for another episode counts as none: when a different episode plays,
            // isActive is false, the spinner and pause button hide and play shows.
            val playbackState = if (current) state.playbackState else PlaybackState.STATE_NONE
            isActive = current && playbackState != PlaybackState.STATE_NONE && playbackState != PlaybackState.STATE_STOPPED
            val loading = playbackState == PlaybackState.STATE_BUFFERING || playbackState == PlaybackState.STATE_CONNECTING
            spinner.visibility = if (loading) View.VISIBLE else View.GONE
            val playing = playbackState == PlaybackState.STATE_PLAYING
            // Play is hidden while loading, so only the spinner shows.
            playButton.visibility = if (playing || loading) View.GONE else View.VISIBLE
            pauseButton.visibility = if (playing) View.VISIBLE else View.GONE
        }
        handler.post(progress)
    }

    private fun play(item: MediaItemData) {
        // Does nothing unless the Application implements PodcastApplication.
        val application = activity?.applicationContext as? PodcastApplication ?: return
        PodcastManager.play(application as Application,
            PodcastConfig.Builder(item.mediaId).eventListener(application.podcastEventListener).build())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both feeds are stopped here because the runnable and the subscription touch views that
        // are about to go.
        handler.removeCallbacks(progress)
        mediaStateSub?.unsubscribe()
        mediaStateSub = null
    }
}
