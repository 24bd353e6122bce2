// Stand-in for ExoPlayer's MediaSource (ExoPlayer 2.10 is not served by Maven Central): a list of playable windows.
package com.google.android.exoplayer2.source;

import java.util.List;

public interface MediaSource {
    /** Adds the single-item sources this source is made of, in playback order. */
    void collectWindows(List<MediaSource> out);

    Object getTag();

    long getDurationMs();
}
