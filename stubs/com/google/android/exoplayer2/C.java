// Stand-in for ExoPlayer's C constants (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
