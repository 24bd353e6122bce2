/*
 * Immutable record of an action string, the content URL it applies to and a playing flag, all
 * fixed by the constructor.
 */
package com.lorvalor.rainbow.event;

/**
 * Generic event for a button click
 */
public final class TextToSpeechPlayerEvent {

    public final String action;
    public final String contentUrl;
    public final boolean isPlaying;

    public TextToSpeechPlayerEvent(String action, String contentUrl, boolean isPlaying) {
        this.action = action;
        this.isPlaying = isPlaying;
        this.contentUrl = contentUrl;
    }
}
