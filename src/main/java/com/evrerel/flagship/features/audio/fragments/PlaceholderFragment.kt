/*
 * Shows a themed placeholder layout, choosing the day or night style from a "nightMode" argument.
 * onCreate reads the flag before onCreateView runs, and onCreateView wraps the inflater in that
 * theme so the layout resolves its attributes against it.
 */
package com.evrerel.flagship.features.audio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment

import com.evrerel.flagship.features.audio.R

class PlaceholderFragment : Fragment() {

  companion object

  private var isNightMode = false
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without arguments the flag keeps its default of false.
    arguments?.let { isNightMode = it.getBoolean("nightMode") }
  }


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val themeWrapper = ContextThemeWrapper(activity, if (isNightMode) R.style.NativeAudioNightMode else R.style.NativeAudio)
    val localInflater = inflater.cloneInContext(themeWrapper)
    return localInflater.inflate(R.layout.fragment_media_placeholder, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

}
