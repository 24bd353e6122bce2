/*
 * Supplies one AmazonFTPagerItemFragment per screen type, passing that type to the fragment as a
 * serializable argument. Live fragments are tracked by position in a SparseArray, added when
 * instantiated and removed when destroyed.
 */
package com.lorvalor.rainbow.amazon.lwa.adapter

import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType
import com.lorvalor.rainbow.amazon.lwa.fragment.AmazonFTPagerItemFragment

import java.io.Serializable

class AmazonBaseAdapter(
    fragmentManager: FragmentManager,
    private val screens: List<AmazonFTScreenType>?
) : FragmentStatePagerAdapter(fragmentManager) {
    private var registeredFragments = SparseArray<Fragment>()
    override fun getCount(): Int {
        // A null screens list makes this cast fail, so callers must pass a list.
        return screens?.size as Int
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The superclass may hand back a restored fragment instead of calling getItem, so the map
        // records whatever it returns.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removed before the superclass saves its state and detaches the fragment.
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getItem(position: Int): Fragment {
        val screenType = screens?.get(position) as AmazonFTScreenType
        val fragment = AmazonFTPagerItemFragment()
        val bundle = Bundle()
        // The fragment reads its screen type back from this argument key.
        bundle.putSerializable("AmazonFTPagerItemFragment.SCREEN_TYPE", screenType as Serializable)
        fragment.arguments = bundle
        return fragment
    }
}
