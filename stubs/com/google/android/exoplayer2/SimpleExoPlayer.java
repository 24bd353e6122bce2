// Stand-in for ExoPlayer's SimpleExoPlayer (ExoPlayer 2.10 is not served by Maven Central). Decoding is a device
// job, so this player decodes nothing: it moves through ExoPlayer's states (buffering, ready, ended), advances its
// position with the clock while playing and reports each change to its listeners on the main thread.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private Timeline timeline = new Timeline(Collections.emptyList());
    private List<MediaSource> windows = new ArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    private long playingSince;
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            long duration = getDuration();
            if (state == STATE_READY && playWhenReady && duration != C.TIME_UNSET && getCurrentPosition() >= duration) {
                positionMs = duration;
                if (windowIndex + 1 < windows.size()) {
                    windowIndex++;
                    positionMs = 0;
                    playingSince = SystemClock.elapsedRealtime();
                    for (EventListener l : listeners) {
                        l.onPositionDiscontinuity(0);
                    }
                } else {
                    setState(STATE_ENDED);
                    return;
                }
            }
            if (state == STATE_READY && playWhenReady) {
                // The end of a window is noticed only by this 500 ms poll, so the move to the next
                // window or to ended can lag by up to 500 ms, while the position stays capped at
                // the duration.
                handler.postDelayed(this, 500);
            }
        }
    };

    SimpleExoPlayer() {
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        windows = new ArrayList<>();
        mediaSource.collectWindows(windows);
        List<Object> tags = new ArrayList<>();
        for (MediaSource source : windows) {
            tags.add(source.getTag());
        }
        timeline = new Timeline(tags);
        windowIndex = 0;
        positionMs = 0;
        for (EventListener l : listeners) {
            l.onTimelineChanged(timeline, null, 0);
        }
        setState(STATE_BUFFERING);
        // Buffering ends on the next main-looper task without loading anything, and an empty
        // timeline goes straight to ended.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_BUFFERING) {
                    setState(timeline.isEmpty() ? STATE_ENDED : STATE_READY);
                }
            }
        });
    }

    private void setState(int newState) {
        positionMs = getCurrentPosition();
        playingSince = SystemClock.elapsedRealtime();
        state = newState;
        for (EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
        handler.removeCallbacks(endCheck);
        handler.post(endCheck);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            this.playWhenReady = playWhenReady;
            setState(state);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // An out-of-range window is clamped here, where the real player throws
        // IllegalSeekPositionException; the real player also passes through buffering on a seek,
        // which this one skips.
        this.windowIndex = Math.max(0, Math.min(windowIndex, Math.max(0, windows.size() - 1)));
        this.positionMs = Math.max(0, positionMs);
        playingSince = SystemClock.elapsedRealtime();
        for (EventListener l : listeners) {
            l.onPositionDiscontinuity(1);
        }
        if (state == STATE_ENDED && !timeline.isEmpty()) {
            setState(STATE_READY);
        }
    }

    @Override
    public void stop() {
        stop(false);
    }

    @Override
    public void stop(boolean reset) {
        if (reset) {
            windows = new ArrayList<>();
            timeline = new Timeline(Collections.emptyList());
            windowIndex = 0;
            positionMs = 0;
            for (EventListener l : listeners) {
                l.onTimelineChanged(timeline, null, 0);
            }
        }
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    /** Stops the clock and drops the listeners; the player is not used after this. */
    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    /** The duration the media source knows for the current window, else unset. */
    @Override
    public long getDuration() {
        return windowIndex < windows.size() ? windows.get(windowIndex).getDurationMs() : C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        if (state == STATE_READY && playWhenReady) {
            long position = positionMs + SystemClock.elapsedRealtime() - playingSince;
            long duration = getDuration();
            return duration != C.TIME_UNSET ? Math.min(position, duration) : position;
        }
        return positionMs;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }
}
