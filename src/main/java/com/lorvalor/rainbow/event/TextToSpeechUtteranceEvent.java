/*
 * Immutable record pairing a content URL with the utterance id just completed and the id that
 * follows. The constructor takes contentUrl first, unlike the field order.
 */
package com.lorvalor.rainbow.event;

/**
 * Generic event for a TTS sub-text completing
 */
public final class TextToSpeechUtteranceEvent {

    public final String completedUtteranceId;
    public final String nextUtteranceId;
    public final String contentUrl;

    public TextToSpeechUtteranceEvent(String contentUrl, String completedUtteranceId, String nextUtteranceId) {
        this.completedUtteranceId = completedUtteranceId;
        this.nextUtteranceId = nextUtteranceId;
        this.contentUrl = contentUrl;
    }
}
