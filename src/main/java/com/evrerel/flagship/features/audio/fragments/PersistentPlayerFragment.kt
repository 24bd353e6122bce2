/*
 * Shows a compact podcast player bar that mirrors playback state from the shared PodcastManager
 * and sends the user's taps back to it. A night-mode flag travels from newInstance in the
 * arguments. onCreateView uses it to pick the theme, and onViewCreated uses it again for icons and
 * border colours. onViewCreated subscribes to mediaStateSubject, and each emission refreshes text,
 * artwork, and which of play, pause, error and spinner are visible. It also records the media id
 * that a later play tap needs. onDestroyView releases the subscription.
 */
package com.evrerel.flagship.features.audio.fragments

import android.app.Application
import android.content.Intent
import android.media.session.PlaybackState
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.evrerel.flagship.features.audio.PodcastActivity
import com.evrerel.flagship.features.audio.PodcastApplication
import com.evrerel.flagship.features.audio.PodcastManager
import com.evrerel.flagship.features.audio.PodcastPlayerActivity
import com.evrerel.flagship.features.audio.R
import com.evrerel.flagship.features.audio.config.PodcastConfig

import rx.Subscription

class PersistentPlayerFragment : Fragment(), View.OnClickListener {

  companion object {
    @JvmStatic
    fun newInstance(nightMode: Boolean): PersistentPlayerFragment {
      val fragment = PersistentPlayerFragment()
      val args = Bundle()
      // The key "nightMode" must match the one read in onCreateView, and the full player activity
      // receives its extra under the same key.
      args.putBoolean("nightMode", nightMode)
      fragment.arguments = args
      return fragment
    }
  }

  private var exoPlayerSubscription: Subscription? = null
  /**
   * Created in onViewCreated and unsubscribed in onDestroyView, so emissions stop reaching this
   * fragment's views once they are torn down.
   */
  private var mediaStateSub: Subscription? = null

  private var podcastTitle: TextView? = null
  private var podcastEpisode: TextView? = null
  private var playerControlWrapper: FrameLayout? = null

  private var podcastImage: ImageView? = null
  private var podcastErrorImage: ImageView? = null
  private var isNightMode = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // If there are no arguments, the default is the day theme.
    isNightMode = arguments?.getBoolean("nightMode") ?: false

    // Cloning the inflater with a themed context makes the layout resolve its theme attributes
    // against the chosen style without changing the activity's own theme.
    val themeWrapper = ContextThemeWrapper(activity, if (isNightMode) R.style.NativeAudioNightMode else R.style.NativeAudio)
    val localInflater = inflater.cloneInContext(themeWrapper)
    return localInflater.inflate(R.layout.fragment_native_audio_player_persistent, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val podcastManager = PodcastManager.getInstance()
    podcastImage = view.findViewById(R.id.im_podcast_persistent_image)
    podcastTitle = view.findViewById(R.id.tv_podcast_persistent_title)
    podcastEpisode = view.findViewById(R.id.tv_podcast_persistent_episode_title)
    playerControlWrapper = view.findViewById(R.id.pcv_podcast_player_control_view_persistent)
    podcastErrorImage = view.findViewById(R.id.im_podcast_persistent_image_error)

    // These ids are also the first two branches of onClick's when, which is how the buttons are
    // told apart.
    val playButton = view.findViewById<ImageView>(R.id.exo_play)!!
    val pauseButton = view.findViewById<ImageView>(R.id.exo_pause)!!
    // mediaItemData may be null. The safe calls then clear both texts, and a null playbackState
    // falls to the else branch, which shows the play button and the artwork.
    mediaStateSub = podcastManager.mediaStateSubject.subscribe({ mediaItemData ->
      currentMediaId = mediaItemData?.mediaId

      podcastTitle?.text = mediaItemData?.title
      podcastEpisode?.text = mediaItemData?.subtitle

      val application = activity!!.application
      // A PodcastApplication turns the album art URL into a thumbnail request URL; any other
      // application gets the raw URL.
      val thumbnailImageURL = if (application is PodcastApplication) {
        application.getThumbnailImageRequestURL(mediaItemData?.albumArtUrl)
      } else mediaItemData?.albumArtUrl

      // noPlaceholder leaves the previous artwork showing while the new image loads, and a failed
      // load shows the small placeholder drawable.
      Picasso.get().load(thumbnailImageURL).noPlaceholder().error(R.drawable.wp_placeholder_small).into(podcastImage, null)
      when (mediaItemData?.playbackState) {
        // The error state overwrites the title and subtitle set above with error strings and swaps
        // the artwork for an exclamation icon. It shows play so the user can retry.
        PlaybackState.STATE_ERROR -> {
          if (isNightMode) {
            podcastErrorImage?.setImageResource(R.drawable.img_exclamation_night)
          } else {
            podcastErrorImage?.setImageResource(R.drawable.img_exclamation)
          }
          podcastErrorImage?.visibility = View.VISIBLE
          podcastTitle?.text = getString(R.string.audio_error_title)
          podcastEpisode?.text = getString(R.string.audio_error_subtitle)
          podcastImage?.visibility = View.GONE
          playButton.visibility = View.VISIBLE
          pauseButton.visibility = View.GONE
          hideLoading()
        }
        PlaybackState.STATE_PLAYING -> {
          hideLoading()
          playButton.visibility = View.GONE
          pauseButton.visibility = View.VISIBLE
          podcastErrorImage?.visibility = View.GONE
          podcastImage?.visibility = View.VISIBLE
        }
        // While buffering or connecting, pause stays visible because playback is requested, and
        // showLoading dims the bar under a spinner.
        PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING -> {
          showLoading()
          playButton.visibility = View.GONE
          pauseButton.visibility = View.VISIBLE
          podcastErrorImage?.visibility = View.GONE
          podcastImage?.visibility = View.VISIBLE
        }
        else -> {
          hideLoading()
          playButton.visibility = View.VISIBLE
          pauseButton.visibility = View.GONE
          podcastErrorImage?.visibility = View.GONE
          podcastImage?.visibility = View.VISIBLE
        }
      }
    })

    val closeButton = view.findViewById<ImageView>(R.id.podcast_close_button)!!

    if (isNightMode) {
      playButton?.setImageResource(R.drawable.ic_audio_player_play_night)
      pauseButton?.setImageResource(R.drawable.ic_audio_player_pause_night)
      closeButton.setImageResource(R.drawable.ic_audio_player_close_night)

      if (context != null) {
        view.findViewById<View>(R.id.player_control_left_border)?.let {
          it.setBackgroundColor(
              ContextCompat.getColor(it.context, R.color.podcast_persistent_player_control_border_color_night))
        }
        view.findViewById<View>(R.id.player_control_right_border)?.let {
          it.setBackgroundColor(
              ContextCompat.getColor(it.context, R.color.podcast_persistent_player_control_border_color_night))
        }

      }
    } else {
      playButton?.setImageResource(R.drawable.ic_audio_player_play)
      pauseButton?.setImageResource(R.drawable.ic_audio_player_pause)
      closeButton.setImageResource(R.drawable.ic_audio_player_close)

      if (context != null) {
        view.findViewById<View>(R.id.player_control_left_border)?.let {
          it.setBackgroundColor(ContextCompat.getColor(it.context,
              R.color.podcast_persistent_player_control_border_color))
        }
        view.findViewById<View>(R.id.player_control_right_border)?.let {
          it.setBackgroundColor(ContextCompat.getColor(it.context,
              R.color.podcast_persistent_player_control_border_color))
        }
      }

    }

    playButton.setOnClickListener(this)
    pauseButton.setOnClickListener(this)
    // Registering the root view sends taps anywhere else on the bar to the else branch of onClick.
    view.setOnClickListener(this)
    closeButton.setOnClickListener(this)


  }

  /**
   * Stays null until the first emission with an id, and until then play taps do nothing.
   */
  private var currentMediaId: String? = null

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.exo_play -> {
        val mediaId = currentMediaId
        // Playing needs a known media id and an attached activity that is not finishing.
        if (mediaId != null && activity != null && activity?.isFinishing == false) {

          // Only PodcastApplication supplies the event listener that the config carries; under any
          // other application the tap is ignored.
          if (activity?.applicationContext is PodcastApplication) {
            val application = activity?.applicationContext as? PodcastApplication
            application?.let {
              val podcastConfig = PodcastConfig.Builder(mediaId).eventListener(it.podcastEventListener).build()
              PodcastManager.play(it as Application, podcastConfig)
            }

          }

        }
      }
      R.id.exo_pause -> PodcastManager.pause(v.context)
      R.id.podcast_close_button -> {
        val context = context
        if (context != null) {
          // Stops playback, then clears the shared visibility flag, then asks a hosting
          // PodcastActivity to remove this fragment.
          PodcastManager.stop(context.applicationContext)
          val persistentPlayerIsVisible = false
          PodcastManager.getInstance().shouldPersistentPlayerBeVisible = persistentPlayerIsVisible
          (context as? PodcastActivity)?.removePersistentPlayerFragment()
        }

      }
      else -> {
        // Any other registered view, in practice the root bar, opens the full player activity and
        // passes the current night-mode flag along.
        val context = context
        if (context != null) {
          val intent = Intent(context, PodcastPlayerActivity::class.java)
          intent.putExtra("nightMode", isNightMode)
          ContextCompat.startActivity(context, intent, null)
        }

      }
    }
  }

  /**
   * Restores full opacity and hides the spinner, undoing showLoading. It needs the fragment's view
   * to exist, which holds while the subscription is live.
   */
  private fun hideLoading() {
    view!!.findViewById<ProgressBar>(R.id.loadingSpinner)!!.visibility = View.GONE
    val alpha = 1.0f
    podcastTitle?.alpha = alpha
    podcastImage?.alpha = alpha
    podcastEpisode?.alpha = alpha
    playerControlWrapper?.alpha = alpha
  }

  private fun showLoading() {
    view!!.findViewById<ProgressBar>(R.id.loadingSpinner)!!.visibility = View.VISIBLE
    // At 0.2 opacity the title, artwork, episode text and controls fade behind the spinner.
    val alpha = 0.2f
    podcastTitle?.alpha = alpha
    podcastImage?.alpha = alpha
    podcastEpisode?.alpha = alpha
    playerControlWrapper?.alpha = alpha
  }


  override fun onDestroyView() {
    super.onDestroyView()
    exoPlayerSubscription?.unsubscribe()
    mediaStateSub?.unsubscribe()
  }
}
