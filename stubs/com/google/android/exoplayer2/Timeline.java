// Stand-in for ExoPlayer's Timeline (ExoPlayer 2.10 is not served by Maven Central): the windows of the prepared media.
package com.google.android.exoplayer2;

import java.util.List;

public final class Timeline {
    private final List<Object> tags;

    Timeline(List<Object> tags) {
        this.tags = tags;
    }

    public int getWindowCount() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Window getWindow(int windowIndex, Window window, boolean setTag) {
        window.tag = setTag ? tags.get(windowIndex) : null;
        return window;
    }

    public static final class Window {
        public Object tag;
    }
}
