/*
 * Fetches subtitles through a listener and reacts to playback starting or stopping.
 */
package com.evrerel.mediaplayer.views;

public interface SubtitlesService {
    void getSubtitles(String url, SubtitlesTextListener listener);

    void handleVideoPlaying();

    void handleVideoStopped();

}
