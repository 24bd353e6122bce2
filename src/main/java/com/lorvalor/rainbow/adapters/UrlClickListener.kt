/*
 * On click, passes a non-empty URL to the adapter's image-click handler; null or empty URLs are
 * ignored.
 */
package com.lorvalor.rainbow.adapters

import android.text.TextUtils
import android.view.View

class UrlClickListener(private val adapter: ArticleContentAdapter, private val url: String?) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!TextUtils.isEmpty(url)) {
            adapter.notifyImageClicked(url)
        }
    }
}
