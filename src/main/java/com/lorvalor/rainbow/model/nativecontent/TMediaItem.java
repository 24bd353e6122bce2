/*
 * Media entry whose snake_case JSON keys map to fields through SerializedName. The getters expose
 * the URLs, type, video info and a Sizes set of four variants, each with a width, a height and a
 * resize string.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.annotations.SerializedName;

public class TMediaItem {
    private String id;
    @SerializedName(value = "id_str")
    private String idStr;
    @SerializedName(value = "media_url")
    private String mediaUrl;
    @SerializedName(value = "display_url")
    private String displayUrl;
    @SerializedName(value = "expanded_url")
    private String expandedUrl;
    private Sizes sizes;
    private String type;
    @SerializedName(value = "video_info")
    private VideoInfo videoInfo;

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getType() {
        return type;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public Sizes getSizes() {
        return sizes;
    }

    /**
     * The fields are final and there are no setters; values come from the constructor or from
     * Gson's reflective binding and cannot be changed through this API.
     */
    public static class Sizes {
        public final Type thumb;
        public final Type medium;
        public final Type small;
        public final Type large;

        public Sizes(Type thumb, Type medium, Type small, Type large) {
            this.thumb = thumb;
            this.medium = medium;
            this.small = small;
            this.large = large;
        }

        /**
         * One size variant, with the JSON keys w and h mapped to the pixel fields below.
         */
        public static class Type {
            @SerializedName(value = "w")
            public final int mediaWidth;
            @SerializedName(value = "h")
            public final int mediaHeight;
            public final String resize;

            public Type(int mediaWidth, int mediaHeight, String resize) {
                this.mediaWidth = mediaWidth;
                this.mediaHeight = mediaHeight;
                this.resize = resize;
            }
        }
    }
}
