// Stand-in for ExoPlayer's ExoPlaybackException (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
