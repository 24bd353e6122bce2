// Stand-in for ExoPlayer's ExtractorMediaSource (ExoPlayer 2.10 is not served by Maven Central): one media URI and
// its tag. Nothing is extracted; the duration is the one the tag declares (a MediaDescriptionCompat whose extras
// carry MediaMetadataCompat.METADATA_KEY_DURATION), else unknown.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final Object tag;

    private ExtractorMediaSource(Uri uri, Object tag) {
        this.uri = uri;
        this.tag = tag;
    }

    @Override
    public void collectWindows(List<MediaSource> out) {
        out.add(this);
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public long getDurationMs() {
        Bundle extras = tag instanceof MediaDescriptionCompat ? ((MediaDescriptionCompat) tag).getExtras() : null;
        long duration = extras != null ? extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L) : 0L;
        return duration > 0 ? duration : C.TIME_UNSET;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private Object tag;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, tag);
        }
    }
}
