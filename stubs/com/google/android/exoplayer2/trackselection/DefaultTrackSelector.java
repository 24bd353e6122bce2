// Stand-in for ExoPlayer's DefaultTrackSelector (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
