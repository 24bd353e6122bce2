/*
 * Supplies the podcast pager with one PodcastPlayerFragment per page, each given a night-mode
 * flag. While the placeholder flag is set, every page is a bare player without media. Otherwise
 * page i receives mList[i] as a parcelable.
 */
package com.evrerel.flagship.features.audio

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.evrerel.flagship.features.audio.fragments.PodcastPlayerFragment

class PodcastPagerAdapter(mManager: FragmentManager) : FragmentStatePagerAdapter(mManager) {
    @JvmField
    val mList = mutableListOf<MediaItemData>()
    @JvmField
    var isNightMode: Boolean = false
    @JvmField
    var isPlaceholderActive: Boolean = true

    override fun getItem(i: Int): Fragment = if (isPlaceholderActive) {
        PodcastPlayerFragment().apply {
            arguments = Bundle().apply {
                putBoolean("nightMode", isNightMode)
            }
        }
    } else {
        PodcastPlayerFragment().apply {
            arguments = Bundle().apply {
                putParcelable("argMedia", mList[i])
                putBoolean("nightMode", isNightMode)
            }
        }
    }

    /**
     * An empty list still reports one page, so the placeholder has a slot to show.
     */
    override fun getCount(): Int = if (mList.isEmpty()) 1 else mList.size

    /**
     * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so list or flag
     * changes appear.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE
}
