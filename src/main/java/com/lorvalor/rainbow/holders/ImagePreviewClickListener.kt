/*
 * Forwards a tap on an inline video preview to its holder, which builds and starts playback of the
 * stored VideoData using the stored adapter helper.
 */
package com.lorvalor.rainbow.holders

import android.view.View

import com.lorvalor.rainbow.adapters.ArticleContentAdapter
import com.lorvalor.rainbow.adapters.models.VideoData

class ImagePreviewClickListener(private val holder: InlinePlayableMediaHolder,
                                private val videoData: VideoData,
                                private val helper: ArticleContentAdapter.AdapterHelper) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.playVideo(videoData, helper)
    }
}
