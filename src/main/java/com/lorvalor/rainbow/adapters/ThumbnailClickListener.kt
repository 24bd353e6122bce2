/*
 * Forwards a thumbnail tap with its URL to the adapter's image-click handler, ignoring null or
 * empty URLs.
 */
package com.lorvalor.rainbow.adapters

import android.text.TextUtils
import android.view.View

class ThumbnailClickListener(private val adapter: ArticleContentAdapter, private val thumbnailUrl: String?) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            adapter.notifyImageClicked(thumbnailUrl)
        }
    }
}
