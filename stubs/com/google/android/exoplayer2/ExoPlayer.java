// Stand-in for ExoPlayer's ExoPlayer interface (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    void prepare(MediaSource mediaSource);
}
