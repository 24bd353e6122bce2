/*
 * Plays a video that fills the fragment. The layout is inflated first, then onViewCreated builds a
 * VideoView in code and adds it, full size and centred, to the layout's FrameLayout with id
 * content. onStart sets the uri field as the source and starts playback, and onStop clears the
 * listeners. The lifecycle order therefore matters: the view must exist before onStart touches it.
 */
package com.lorvalor.rainbow.onboarding

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.lorvalor.rainbow.R

class OnboardingVideoFragment : Fragment() {

  private lateinit var onboardingVideoView: VideoView
  private lateinit var uri : Uri

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_onboarding_video, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The VideoView is created here and not in the layout, so onStart and onStop depend on this
    // having run first.
    onboardingVideoView = VideoView(requireContext())


    val content  = requireView().findViewById<FrameLayout>(R.id.content)!!
    content.addView(onboardingVideoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))

    onboardingVideoView.apply {
      setOnCompletionListener { _: MediaPlayer ->
      }
      // Returning true marks any playback error as handled, so VideoView shows no error dialog of
      // its own.
      setOnErrorListener { _, _, _ ->
        true
      }
      // Puts the video surface above the window, so it draws over sibling views in content.
      setZOrderOnTop(true)
    }
  }

  override fun onStart() {
    super.onStart()

    onboardingVideoView.apply {
      setOnErrorListener { _, _, _ ->
        true
      }
      // The URI is set again on every start, so the media reopens each time the fragment becomes
      // visible.
      setVideoURI(uri)
      start()
    }
  }

  override fun onStop() {
    super.onStop()
    onboardingVideoView.apply {
      // Clearing these here pairs with onStart, which sets the error listener again on the next
      // start.
      setOnCompletionListener(null)
      setOnErrorListener(null)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
