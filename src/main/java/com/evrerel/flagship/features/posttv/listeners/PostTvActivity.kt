package com.evrerel.flagship.features.posttv.listeners

import androidx.fragment.app.Fragment

/** An activity that can host the video module's fragments and open its web links. */
interface PostTvActivity {
    fun addFragment(containerViewId: Int, fragment: Fragment, addToBackStack: Boolean)

    fun removeFragment(fragment: Fragment, removeFromBackStack: Boolean)

    fun openWeb(url: String)
}
