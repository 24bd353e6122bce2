/*
 * Gives a subtitle fetch the playback position and receives its text or failure.
 */
package com.evrerel.mediaplayer.views;

interface SubtitlesTextListener {
    int getCurrentPosition();

    void setSubtitlesText(String subtitles);

    void handleSubtitleFetchError();
}
