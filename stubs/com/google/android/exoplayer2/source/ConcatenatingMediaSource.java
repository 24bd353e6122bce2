// Stand-in for ExoPlayer's ConcatenatingMediaSource (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {
    private final List<MediaSource> sources = new ArrayList<>();

    /**
     * Appends only, unlike the library, which also updates a prepared player's timeline.
     */
    public void addMediaSource(MediaSource source) {
        sources.add(source);
    }

    @Override
    public void collectWindows(List<MediaSource> out) {
        for (MediaSource source : sources) {
            source.collectWindows(out);
        }
    }

    @Override
    public Object getTag() {
        return null;
    }

    @Override
    public long getDurationMs() {
        return com.google.android.exoplayer2.C.TIME_UNSET;
    }
}
