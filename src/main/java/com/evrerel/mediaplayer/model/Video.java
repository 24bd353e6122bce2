/*
 * Immutable video model made through its nested Builder. The Builder takes six required values in
 * its constructor and leaves the rest as fields to set before build. The Video constructor copies
 * every Builder field, so changing the Builder afterward does not alter videos already built.
 * Equality and hashCode depend only on uuid, so videos with the same uuid, or both with null uuid,
 * are equal no matter how their other fields differ.
 */
package com.evrerel.mediaplayer.model;

import android.net.Uri;

import com.evrerel.mediaplayer.ads.WapoAdConfig;
import com.evrerel.mediaplayer.tracker.WapoPlayerMode;

import java.io.Serializable;

public final class Video implements Serializable {

    public final String title;
    private final String displayDate;
    public final String previewImageUrl;
    private final String description;
    public final String shortUrl;
    private final String externalUrl;
    private final double duration;
    private final String source;
    private final String author;
    public final String uuid;
    public final String streamUrl;
    public final Uri streamUri;
    public final String articleUrl;
    public final WapoPlayerMode wapoPlayerMode;
    public final String closedCaptionUrl;
    private final boolean isOffline;
    public final String hlsUrl;
    public final long fileSize;
    public final long actualFileSize;
    public final WapoAdConfig adConfig;
    public final String youtubeId;

    public final boolean isAutoMute;

    /**
     * Copies the values out of the Builder field by field, and any value left unset keeps the
     * Builder's default.
     */
    public Video(Builder builder) {
        this.title = builder.title;
        this.displayDate = builder.displayDate;
        this.previewImageUrl = builder.previewImageUrl;
        this.description = builder.description;
        this.shortUrl = builder.shortUrl;
        this.externalUrl = builder.externalUrl;
        this.duration = builder.duration;
        this.source = builder.source;
        this.author = builder.author;
        this.uuid = builder.uuid;
        this.streamUrl = builder.streamUrl;
        this.streamUri = builder.streamUri;
        this.articleUrl = builder.articleUrl;
        this.wapoPlayerMode = builder.wapoPlayerMode;
        this.closedCaptionUrl = builder.closedCaptionUrl;
        this.hlsUrl = builder.hlsUrl;
        this.fileSize = builder.fileSize;
        this.actualFileSize = builder.actualFileSize;
        this.isOffline = builder.isOffline;
        this.adConfig = builder.adConfig;
        this.isAutoMute = builder.isAutoMute;
        this.youtubeId  = builder.youtubeId;
    }


    public static final class Builder {
        final String title;
        final String previewImageUrl;
        final String displayDate;
        final String uuid;
        final String shortUrl;
        final String streamUrl;

        String description;
        String externalUrl;
        double duration;
        String source;
        String author;
        Uri streamUri;
        public String articleUrl;
        /**
         * Videos default to EMBED mode unless the caller sets another mode.
         */
        public WapoPlayerMode wapoPlayerMode = WapoPlayerMode.EMBED;
        public String closedCaptionUrl;
        String hlsUrl;
        long fileSize;
        long actualFileSize;
        boolean isOffline = false;
        /**
         * Each Builder gets its own new WapoAdConfig, which becomes the video's adConfig unless it
         * is replaced.
         */
        public WapoAdConfig adConfig = new WapoAdConfig();
        public boolean isAutoMute;
        String youtubeId;

        /**
         * The thumb argument becomes previewImageUrl and live becomes displayDate.
         */
        public Builder(String title, String thumb, String live, String uuid, String shortUrl,
                       String streamUrl) {
            this.title = title;
            this.previewImageUrl = thumb;
            this.displayDate = live;
            this.uuid = uuid;
            this.shortUrl = shortUrl;
            this.streamUrl = streamUrl;
        }

        /**
         * Each call returns a new Video holding the Builder's current values.
         */
        public final Video build() {
            return new Video(this);
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Video video = (Video) o;

        // True when both uuids are null or both are equal strings. For example, uuids "a" and "a"
        // give true, while "a" and null give false.
        return !(uuid != null ? !uuid.equals(video.uuid) : video.uuid != null);

    }

    @Override
    public int hashCode() {
        // A null uuid hashes to 0, which matches equals treating two null uuids as equal.
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Shows only the title.
        return "Video{" +
                "title='" + title + '\'' +
                '}';
    }
}
