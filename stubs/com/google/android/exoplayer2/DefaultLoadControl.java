// Stand-in for ExoPlayer's DefaultLoadControl (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
