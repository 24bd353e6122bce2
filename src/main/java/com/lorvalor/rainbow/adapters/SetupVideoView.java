/*
 * Contract for preparing a RainbowVideoView to play a given VideoData.
 */
package com.lorvalor.rainbow.adapters;

import com.lorvalor.rainbow.adapters.models.VideoData;
import com.lorvalor.rainbow.views.RainbowVideoView;

public interface SetupVideoView {
    void setUpPlayableMediaView(RainbowVideoView rainbowVideoView, VideoData video, int inlineCount);
}
