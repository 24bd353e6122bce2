/*
 * Article item with an image and an optional video source. It is produced for "animated_video"
 * entries. getMediaURL returns src only when the text "mp4" appears anywhere in it; otherwise it
 * returns the inherited image URL.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class AnimatedVideoItem extends ImageItem implements Item {
    public static final String JSON_NAME = "animated_video";

    public static final String MP4 = "mp4";

    /**
     * These have no setters, so only reflective deserialization fills them. loop stays 0 and
     * autoPlay false when absent.
     */
    private String src;
    private int loop;
    private boolean autoPlay;

    public AnimatedVideoItem(String imageURL, Float imageWidth, Float imageHeight) {
        super(imageURL, imageWidth, imageHeight);
    }

    public String getMediaURL() {
        // For example, src "clip.webm" or a null src falls back to imageURL, while any src
        // containing "mp4" is returned as is.
        if (src != null && src.contains(MP4)) {
            return this.src;
        }
        return imageURL;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public int getLoop() {
        return loop;
    }
}
