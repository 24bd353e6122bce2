/*
 * Adapts the SetupVideoView callback to the adapter: it asserts both arguments non-null and
 * delegates every call with the view_wapo_video layout.
 */
package com.lorvalor.rainbow.adapters

import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.adapters.models.VideoData
import com.lorvalor.rainbow.views.RainbowVideoView

class VideoViewSetup(private val adapter: ArticleContentAdapter) : SetupVideoView {

    override fun setUpPlayableMediaView(videoView: RainbowVideoView?, videoItem: VideoData?, i: Int) {
        adapter.setUpPlayableMediaView(videoView!!, videoItem!!, i, R.layout.view_wapo_video)
    }
}
