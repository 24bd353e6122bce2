// Stand-in for ExoPlayer's DefaultDataSourceFactory (ExoPlayer 2.10 is not served by Maven Central): nothing is read.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
    }
}
