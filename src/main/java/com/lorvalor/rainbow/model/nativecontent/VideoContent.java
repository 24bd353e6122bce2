/*
 * Describes a video whose fields Gson fills, with getters that decide which URL to play.
 * getMediaURL tries mp4url, then mediaURL, then streamURL. getFallbackURL defers to the nested
 * fallback content, or else to this object's own media URL. The ad flags combine the
 * application-wide ad switch with the ad config inherited from NativeContent.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.annotations.SerializedName;
import com.lorvalor.rainbow.RainbowApplication;

public class VideoContent extends NativeContent {
    private String streamURL;
    private String mp4url;
    protected String mediaURL;
    private String url;
    private String subtitlesURL;
    private String imageURL;
    private Float imageWidth;
    private Float imageHeight;
    private String host;
    private String placement;
    private String widthFactor;
    private Content content;
    @SerializedName("prerollOnly")
    private boolean preRollOnly;
    private boolean isLive;
    private boolean vertical;

    private boolean upscale = false;
    private VideoContent fallback;

    /**
     * mp4url wins only when its text contains "mp4" anywhere, as in ".../clip.mp4?x=1"; otherwise
     * mediaURL is used, then streamURL, which may itself be null.
     */
    public String getMediaURL() {
        if (mp4url != null && mp4url.contains("mp4")) {
            return mp4url;
        }
        if(mediaURL != null) {
            return mediaURL;
        }
        return streamURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getSubtitlesURL() {
        return subtitlesURL;
    }

    public String getCaption() {
        return getBlurb();
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public Content getContent() {
        return content;
    }

    public String getPlacement() {
        return placement;
    }

    public String getWidthFactor() {
        return widthFactor;
    }

    /**
     * Truncates toward zero and turns a missing value into 0, so 640.9 becomes 640.
     */
    public Integer getImageWidth() {
        return imageWidth != null ? imageWidth.intValue() : 0;
    }

    public Integer getImageHeight() {
        return imageHeight != null ? imageHeight.intValue() : 0;
    }

    public boolean isPreRollOnly() {
        return preRollOnly;
    }

    public boolean isPlayAdForEachVideo() {
        // The ternary binds last, so ads must be allowed and a config must exist before the
        // config's force flag is read; otherwise the result is false.
        return RainbowApplication.getInstance().canAppShowAds() && getAdConfig() != null ? getAdConfig().isForceAd() : false;
    }

    public boolean isAutoPlayPreRoll() {
        return RainbowApplication.getInstance().canAppShowAds() && getAdConfig() != null ? getAdConfig().isAutoPlayPreroll() : false;
    }

    public boolean isVertical() {
        return vertical;
    }

    public boolean isUpscale() {
        return upscale;
    }

    public String getStreamURL() {
        return streamURL;
    }

    /**
     * Without a fallback this returns the same URL as getMediaURL, so callers still get this
     * item's own source.
     */
    public String getFallbackURL() {
        return fallback == null ? getMediaURL() : fallback.getMediaURL();
    }

    public boolean isLive() {
        return isLive;
    }
}
