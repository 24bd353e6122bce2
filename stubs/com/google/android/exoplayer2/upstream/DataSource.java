// Stand-in for ExoPlayer's DataSource (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
