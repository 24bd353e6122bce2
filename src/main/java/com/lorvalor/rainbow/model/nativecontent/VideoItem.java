/*
 * Video list item keyed "video" in JSON that adds related videos and returns the inherited type
 * field as its item type.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class VideoItem extends VideoContentBaseItem implements Item {

    public static final String JSON_NAME = "video";

    private RelatedVideos[] relatedVideos;

    @Override
    public String getType() {
        return type;
    }

    public RelatedVideos[] getRelatedVideos() {
        return relatedVideos;
    }
}
