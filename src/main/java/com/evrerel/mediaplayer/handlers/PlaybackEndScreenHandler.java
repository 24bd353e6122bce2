package com.evrerel.mediaplayer.handlers;

import com.evrerel.mediaplayer.model.Video;

/** Timeline updates, play-time tracking and end-screen steps of a video view. */
public interface PlaybackEndScreenHandler {
    void removePlaybackMessages();

    void removeEndScreenWithAnimation();

    void removeEndScreenView();

    void setEndScreenVideoItems(Video[] videoItems);

    void stopProgressBarUpdates();

    void showEndScreen();

    void startTrackingPlayTime();

    void downloadEndScreenThumbs();

    void startProgressBarUpdates();
}
