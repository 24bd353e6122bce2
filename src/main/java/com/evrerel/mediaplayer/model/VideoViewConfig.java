/*
 * Immutable view settings made from Builder defaults, and they can be sent as a Parcelable or as a
 * Serializable. In those defaults playOnResume and showLargePlayButton are on, the other flags are
 * off, and the resource ids are 0. writeToParcel and the Parcel constructor must handle the fields
 * in the same order. Booleans are written as 1 or 0 and read back as true for any nonzero value. A
 * new field has to be added at the same position in both methods, or every later value will be
 * read into the wrong field.
 */
package com.evrerel.mediaplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class VideoViewConfig implements Parcelable, Serializable {

    private final boolean autoPlayAndPause;
    public final boolean autoPlay;
    public final boolean playOnResume;
    public final boolean showLargePlayButton;
    public final boolean showPreviewImage;
    public final boolean showAds;
    public final int backgroundResourceId;
    public final int progressBackgroundResourceId;
    public final String youtubeApiKey;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in the Parcel constructor.
        dest.writeInt(this.autoPlayAndPause ? 1 : 0);
        dest.writeInt(this.autoPlay ? 1 : 0);
        dest.writeInt(this.playOnResume ? 1 : 0);
        dest.writeInt(this.showLargePlayButton ? 1 : 0);
        dest.writeInt(this.showPreviewImage ? 1 : 0);
        dest.writeInt(this.showAds ? 1 : 0);
        dest.writeInt(this.backgroundResourceId);
        dest.writeInt(this.progressBackgroundResourceId);
        dest.writeString(this.youtubeApiKey);

    }

    public static final class Builder {
        /**
         * Package-private, so callers outside this package always get false.
         */
        boolean autoPlayAndPause = false;
        public boolean autoPlay = false;
        public boolean playOnResume = true;
        public boolean showLargePlayButton = true;
        public boolean showPreviewImage = false;
        public boolean showAds = false;
        public int backgroundResourceId = 0;
        /**
         * Package-private like autoPlayAndPause, so callers outside this package keep 0.
         */
        int progressBackgroundResourceId = 0;
        public String youtubeApiKey;

        public final VideoViewConfig build() {
            return new VideoViewConfig(this);
        }



    }

    public VideoViewConfig(Builder builder) {
        autoPlayAndPause = builder.autoPlayAndPause;
        autoPlay = builder.autoPlay;
        playOnResume = builder.playOnResume;
        showLargePlayButton = builder.showLargePlayButton;
        showPreviewImage = builder.showPreviewImage;
        showAds = builder.showAds;
        backgroundResourceId = builder.backgroundResourceId;
        progressBackgroundResourceId = builder.progressBackgroundResourceId;
        youtubeApiKey = builder.youtubeApiKey;
    }

    /**
     * The Android framework uses this to rebuild a config from a Parcel.
     */
    public static final Creator<VideoViewConfig> CREATOR = new Creator<VideoViewConfig>() {
        @Override
        public VideoViewConfig createFromParcel(Parcel source) {
            return new VideoViewConfig(source);
        }

        @Override
        public VideoViewConfig[] newArray(int size) {
            // Returns an array that holds only nulls and is filled in later.
            return new VideoViewConfig[size];
        }
    };

    private VideoViewConfig(Parcel in) {
         // Any nonzero int reads as true, which matches the 1/0 writes.
         this.autoPlayAndPause = in.readInt() != 0;
         this.autoPlay = in.readInt() != 0;
         this.playOnResume = in.readInt() != 0;
         this.showLargePlayButton = in.readInt() != 0;
         this.showPreviewImage = in.readInt() != 0;
         this.showAds = in.readInt() != 0;
         this.backgroundResourceId = in.readInt();
         this.progressBackgroundResourceId = in.readInt();
         // Read last because it was written last; a null key written as null comes back as null.
         this.youtubeApiKey = in.readString();
    }


}
