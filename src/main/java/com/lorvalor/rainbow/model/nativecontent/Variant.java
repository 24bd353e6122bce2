/*
 * One encoded rendition of a media item, which VideoInfo picks by content type to obtain the MP4
 * URL.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.annotations.SerializedName;

public class Variant {
    private int bitrate;
    @SerializedName("content_type")
    private String contentType;
    private String url;

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }
}
