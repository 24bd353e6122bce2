/*
 * Wraps a tweet's content and pulls a playable MP4 URL out of its extended media, so callers can
 * tell whether the tweet is a video.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class TweetItem extends BaseItem {
    public static final String JSON_NAME = "tweet";

    private Content content;

    public Content getContent() {
        // The provider name is set again on every read, so the returned content always reports
        // TWITTER whatever value was parsed.
        if (content != null) {
            content.setProviderName(VideoSource.TWITTER.name());
        }
        return content;
    }

    public String getVideoUrl() {
        if (content == null) {
            return null;
        }
        Entities entities = content.getExtendedEntities();
        if (entities != null) {
            TMediaItem[] media = entities.getMedia();
            if (media != null && media.length > 0) {
                // Only the first media item typed "video" counts: if it has no MP4 variant, the
                // result is null even when later items exist.
                for (TMediaItem item : media) {
                    if (item.getType().equalsIgnoreCase("video")) {
                        Variant variant = item.getVideoInfo().getVideoVariant();
                        return variant != null ? variant.getUrl() : null;
                    }
                }
            }
        }
        return null;
    }

    public boolean isTweetVideo() {
        return getVideoUrl() != null;
    }
}
