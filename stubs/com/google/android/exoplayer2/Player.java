// Stand-in for ExoPlayer's Player interface (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void seekTo(int windowIndex, long positionMs);

    void stop();

    void stop(boolean reset);

    void release();

    long getDuration();

    long getCurrentPosition();

    int getCurrentWindowIndex();

    Timeline getCurrentTimeline();

    /**
     * Only these four callbacks are declared here; ExoPlayer's EventListener has more, such as
     * onLoadingChanged and onTracksChanged.
     */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }
    }

    abstract class DefaultEventListener implements EventListener {
    }
}
