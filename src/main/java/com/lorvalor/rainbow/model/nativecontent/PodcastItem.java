/*
 * Podcast block exposing series and episode names, slugs and images, a mediaID, a podtracURL and a
 * long duration as public fields.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class PodcastItem extends BaseItem {
    public static final String JSON_NAME = "podcast";

    public String socialImageURL;
    public String seriesName;
    public String seriesImageURL;
    public String episodeName;
    public String seriesSlug;
    public String episodeSlug;
    public String mediaID;
    public String podtracURL;
    public long duration;
}
