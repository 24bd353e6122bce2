// Stand-in for ExoPlayer's DefaultRenderersFactory (ExoPlayer 2.10 is not served by Maven Central); nothing is rendered.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
