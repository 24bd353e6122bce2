/*
 * Handles taps on an embedded backstory that is not yet open. It records a navigation measurement
 * and, when that returns a value, passes it to a second tracker keyed by the backstory URL. It
 * then asks the adapter to position the list at that article.
 */
package com.lorvalor.rainbow.adapters

import android.view.View

import com.lorvalor.rainbow.model.TrackingInfo
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Measurement

class EmbeddedBackstoryClickListener(private val adapter: ArticleContentAdapter, private val embeddedBackstoryView: ArticleContentAdapter.EmbeddedBackstoryViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!embeddedBackstoryView.isOpen) {
            val info = TrackingInfo()
            info.setPageName(embeddedBackstoryView.url)
            info.setContentAuthor(embeddedBackstoryView.byline)
            Measurement.trackNavigation(adapter.context, "embedded", "backstory", adapter.sectionTitle, embeddedBackstoryView.headline, if (Utils.isPhone(adapter.context)) "page-load" else "article", "", null, null, false)?.let { Measurement.mongoDbTrack(embeddedBackstoryView.url, it) }


            adapter.positionToArticle(embeddedBackstoryView.url)
        }
    }
}
