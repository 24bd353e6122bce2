/*
 * On view creation the fragment picks a media id from its arguments, else the playing item's id,
 * else the configured initial id. It binds an adapter whose list is swapped whenever the
 * fragment's view model publishes a new list. The night-mode flag reaches the adapter once. With
 * no id at all, the adapter keeps its initial state and nothing is observed.
 */
package com.evrerel.flagship.features.audio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.evrerel.flagship.features.audio.PodcastManager
import com.evrerel.flagship.features.audio.PodcastPagerAdapter
import com.evrerel.flagship.features.audio.R
import com.evrerel.flagship.features.audio.utils.InjectorUtils
import com.evrerel.flagship.features.audio.viewmodels.PodcastPagerFragmentViewModel

/**
 * Pages through the episodes the music service lists under the given media id (the one playing when
 * none is given); a placeholder page shows until they arrive.
 */
class PodcastPagerFragment : Fragment() {
    private lateinit var adapter: PodcastPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_podcast_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val nightMode = arguments?.getBoolean("nightMode") ?: false
        val mediaId = arguments?.getString("mediaId")
            ?: PodcastManager.getInstance().mediaStateSubject.value?.mediaId
            ?: PodcastManager.getInstance().podcastConfig?.initialMediaId
        adapter = PodcastPagerAdapter(childFragmentManager).apply { isNightMode = nightMode }
        view.findViewById<ViewPager>(R.id.podcastPager)!!.adapter = adapter
        if (mediaId == null) return
        val factory = PodcastPagerFragmentViewModel.Factory(mediaId, InjectorUtils.provideMediaSessionConnection(requireContext()))
        // The view model is scoped to this fragment and observed with the view's lifecycle, so
        // updates stop when the view is destroyed.
        ViewModelProvider(this, factory).get(PodcastPagerFragmentViewModel::class.java)
            .mediaItems.observe(viewLifecycleOwner, Observer { items ->
                adapter.mList.clear()
                adapter.mList.addAll(items)
                // An empty list turns the placeholder page back on.
                adapter.isPlaceholderActive = items.isEmpty()
                adapter.notifyDataSetChanged()
            })
    }
}
