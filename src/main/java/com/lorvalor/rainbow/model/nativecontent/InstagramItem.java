/*
 * Instagram block holding a content URL, a preview image with int dimensions, and a Content object
 * whose URL decides between video and photo.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class InstagramItem extends BaseItem {
    public static final String JSON_NAME = "instagram";

    private String contenturl;
    private String imageURL;
    private int imageWidth, imageHeight;
    private Content content;


    public String getContenturl() {
        return contenturl;
    }

    public ContentType getContentType() {
        // Null content or a null URL falls back to PHOTO. Otherwise a case-sensitive .mp4
        // substring check decides, so clip.mp4?x=1 is VIDEO and clip.MP4 is PHOTO.
        if (content != null && content.getUrl() != null) {
            return content.getUrl().contains(".mp4") ? ContentType.VIDEO : ContentType.PHOTO;
        } else {
            return ContentType.PHOTO;
        }
    }

    public Content getContent() {
        return content;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public enum ContentType {
        VIDEO,
        PHOTO
    }
}
