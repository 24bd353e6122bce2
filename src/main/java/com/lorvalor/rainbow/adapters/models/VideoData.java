/*
 * Serializable set of playback and ad settings for one video. Static factories build it from
 * tweet, Instagram, animated and regular video items. Regular videos and their related videos go
 * through extractVideoContentItem, which fills the ad flags only when the app may show ads and the
 * item has an AdConfig. toFullVideoActivityInfo turns the object into
 * NativeFullVideoActivity.VideoInfo for the full-screen player, dropping null related videos and
 * letting a clicked related video take the main slot. getDisplayTitle falls back from the title to
 * the caption and then to an empty string.
 */
package com.lorvalor.rainbow.adapters.models;

import android.text.Html;
import android.text.TextUtils;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.NativeFullVideoActivity;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.model.nativecontent.AdConfig;
import com.lorvalor.rainbow.model.nativecontent.AnimatedVideoItem;
import com.lorvalor.rainbow.model.nativecontent.Content;
import com.lorvalor.rainbow.model.nativecontent.Entities;
import com.lorvalor.rainbow.model.nativecontent.InstagramItem;
import com.lorvalor.rainbow.model.nativecontent.RelatedVideos;
import com.lorvalor.rainbow.model.nativecontent.TMediaItem;
import com.lorvalor.rainbow.model.nativecontent.TweetItem;
import com.lorvalor.rainbow.model.nativecontent.VideoContent;
import com.lorvalor.rainbow.model.nativecontent.VideoItem;
import com.lorvalor.rainbow.util.UIUtils;

import java.io.Serializable;
import java.util.Arrays;

public final class VideoData implements Serializable {

    /**
     * Set only by getAnimatedVideoData; it stays 0 for every other source.
     */
    public int loop = 0;
    public boolean autoPlay = false;
    public boolean animated = false;
    public CharSequence videoCaption;
    public String videoHost;
    public String videoUrl, videoShareUrl;
    public String videoId;
    public CharSequence videoTitle;
    public String videoImage;
    /**
     * 1 when the source's width factor is "full-bleed" (any case), otherwise 0.
     */
    public int widthFactor;
    public int previewHeight;
    public int previewWidth;
    public String subtitlesUrl;
    public boolean preRollOnly = false;
    public boolean playVideoAds = false;
    public boolean playAdForEachVideo = false;
    public boolean autoPlayPreRoll = false;
    /**
     * Can hold null slots where a source related video was null; toFullVideoActivityInfo skips
     * them.
     */
    public VideoData[] relatedVideos;
    public int placement;
    public boolean upScale = false;
    public boolean vertical;
    public String fallbackURL;
    public AdConfig adConfig;
    public String contentUrl;
    public boolean isLive = false;
    public TrackingInfo trackingInfo;

    @Override
    public String toString() {
        return "VideoData{" +
                "videoUrl='" + videoUrl + '\'' +
                ", videoTitle=" + videoTitle +
                ", autoPlay=" + autoPlay +
                ", videoImage=" + videoImage +
                '}';
    }

    public NativeFullVideoActivity.VideoInfo toFullVideoActivityInfo(String clickedVideoUrl) {
        NativeFullVideoActivity.VideoInfo[] relatedVideoList = null;
        // The array is sized for every related video and then cut to the non-null count. For
        // example, three related videos with one null give an array of 2, and if all are null the
        // list becomes null.
        if (relatedVideos != null && relatedVideos.length > 0) {
            relatedVideoList = new NativeFullVideoActivity.VideoInfo[relatedVideos.length];
            int relatedVideoListIndex = 0;
            for (VideoData relatedVideo : relatedVideos) {
                if (relatedVideo == null) {
                    continue;
                }
                relatedVideoList[relatedVideoListIndex] = createVideoInfoFromVideoData(relatedVideo, null);
                relatedVideoListIndex++;
            }
            relatedVideoList = relatedVideoListIndex > 0 ? Arrays.copyOf(relatedVideoList, relatedVideoListIndex) : null;
        }

        // If the clicked video (or related video) is not the main video, let's refactor the VideoInfo objects
        // so any video in the array can be the main video and the others are just related
        if (relatedVideoList != null && !TextUtils.isEmpty(clickedVideoUrl) && !clickedVideoUrl.equals(videoUrl)) {
            // The first related entry whose fileUrl equals the clicked URL is used. The related
            // list it gets still contains that entry, and this main video is not added to it.
            for (NativeFullVideoActivity.VideoInfo video : relatedVideoList) {
                if (video.fileUrl.equals(clickedVideoUrl)) {
                    // Copies the matching entry's fields, with the null fourth argument also used
                    // in createVideoInfoFromVideoData.
                    NativeFullVideoActivity.VideoInfo retVal = new NativeFullVideoActivity.VideoInfo(
                            video.fileUrl,
                            video.host,
                            video.id,
                            null,
                            video.previewUrl,
                            video.caption,
                            video.title,
                            video.subtitlesUrl,
                            video.preRollOnly,
                            video.playAdForEachVideo,
                            video.autoPlayPreRoll,
                            relatedVideoList, video.vertical, video.fallbackURL,video.contentId,video.isLive );
                    return retVal;
                }
            }
        }

        // Reached when no URL was clicked, the clicked URL is this video's own, no related videos
        // remain, or none of them matches.
        return createVideoInfoFromVideoData(this, relatedVideoList);
    }

    /**
     * Returns null when the item or its content is null. The preview image is set only when the
     * first media entry has type "photo"; otherwise it stays null.
     */
    public static VideoData getVideoData(TweetItem videoItem) {
        VideoData retVal = new VideoData();
        if (videoItem != null) {
            Content content = videoItem.getContent();
            if ( content != null ) {
                retVal.videoCaption = content.getTitle();
                retVal.videoImage = null;
                // parse EntitiesType media
                if ( content != null ) {
                    Entities entities = content.getEntries();
                    if ( entities != null ) {
                        TMediaItem[] tMediaItemArrayList = entities.getMedia();
                        if ( tMediaItemArrayList != null && tMediaItemArrayList.length > 0 ) {
                            TMediaItem mediaItem = tMediaItemArrayList[0];
                            if ( mediaItem != null ) {
                                String typeMedia = mediaItem.getType();
                                if ( typeMedia != null && typeMedia.equals( "photo" ) ) {
                                    // since services not always provide the videoImage and we can somehow extract it
                                    // from entities tag, lets do it
                                    retVal.videoImage = mediaItem.getMediaUrl();
                                }

                            }
                        }
                    }
                }
                retVal.videoHost = content.getProviderName();
                retVal.videoUrl = videoItem.getVideoUrl();
                return retVal;
            }else{
                return null;
            }
        } else {
            return null;
        }

    }



    /**
     * Caption and title are turned into plain Strings, and the content id comes from trackingInfo
     * only when that is present.
     */
    private static NativeFullVideoActivity.VideoInfo createVideoInfoFromVideoData(VideoData video,
                                                                                  NativeFullVideoActivity.VideoInfo[] relatedVideoList) {
        NativeFullVideoActivity.VideoInfo retVal = new NativeFullVideoActivity.VideoInfo(
                video.videoUrl,
                video.videoHost,
                video.videoId,
                null,
                video.videoImage,
                video.videoCaption != null ? video.videoCaption.toString() : null,
                video.videoTitle != null ? video.videoTitle.toString() : null,
                video.subtitlesUrl,
                video.preRollOnly,
                video.playAdForEachVideo,
                video.autoPlayPreRoll,
                relatedVideoList,
                video.vertical,
                video.fallbackURL,
                video.trackingInfo == null ? null : video.trackingInfo.getContentId(),
                video.isLive
                );
        return retVal;
    }

    /**
     * Returns null for a null item; animated is set to true, and loop and autoPlay come straight
     * from the item.
     */
    public static VideoData getAnimatedVideoData(AnimatedVideoItem animatedVideoItem) {
        if( animatedVideoItem == null ){
            return null;
        }

        VideoData retVal = new VideoData();
        retVal.videoImage = animatedVideoItem.getImageURL();
        retVal.videoUrl = animatedVideoItem.getMediaURL();
        retVal.widthFactor = (animatedVideoItem.getWidthFactor() != null) && (animatedVideoItem.getWidthFactor().equalsIgnoreCase("full-bleed")) ? 1 : 0;
        retVal.previewHeight = animatedVideoItem.getImageHeight();
        retVal.previewWidth = animatedVideoItem.getImageWidth();
        retVal.videoTitle = animatedVideoItem.getTitle();
        retVal.placement = UIUtils.floatPositionToIntValue(animatedVideoItem.getPlacement());
        retVal.autoPlay = animatedVideoItem.isAutoPlay();
        retVal.loop = animatedVideoItem.getLoop();
        retVal.animated = true;
        return retVal;
    }

    /**
     * A null item gives an empty VideoData rather than null, unlike the tweet and Instagram
     * factories.
     */
    public static VideoData getVideoData(VideoItem videoItem) {
        VideoData retVal = new VideoData();
        if( videoItem == null ) {
            return retVal;
        }
        retVal = extractVideoContentItem(videoItem);
        if (videoItem.getRelatedVideos() != null && videoItem.getRelatedVideos().length > 0) {
            int length = videoItem.getRelatedVideos().length;
            for (int pos = 0; pos < length; pos++) {
                // Allocated on the first pass with the source's length, so indexes match the
                // source. A null source entry leaves a null slot.
                if (retVal.relatedVideos == null) {
                    retVal.relatedVideos = new VideoData[length];
                }
                RelatedVideos relatedVideo = videoItem.getRelatedVideos()[pos];
                if (relatedVideo != null) {
                    retVal.relatedVideos[pos] = extractVideoContentItem(relatedVideo);
                }
            }
        }
        return retVal;
    }

    /**
     * Returns null when the item or its content is null; the preview size comes from the content's
     * height and width.
     */
    public static VideoData getVideoData(InstagramItem instagramItem) {
        VideoData retVal = new VideoData();
        if ( instagramItem != null ) {
            Content content = instagramItem.getContent();
            if ( content != null ) {
                retVal.videoCaption = content.getTitle();
                retVal.videoImage = instagramItem.getImageURL();
                retVal.videoHost = content.getProviderName();
                retVal.videoUrl = content.getUrl();
                retVal.previewHeight = content.getHeight();
                retVal.previewWidth = content.getWidth();
                return retVal;
            }else{
                return null;
            }
        } else {
            return null;
        }

    }

    private static VideoData extractVideoContentItem(VideoContent videoContentItem) {
        VideoData retVal = new VideoData();
        String caption = videoContentItem.getCaption();
        // The caption is parsed as HTML into styled text; a null or empty caption stays null, so
        // getCaption falls back to "".
        retVal.videoCaption = caption == null || caption.isEmpty() ? null : Html.fromHtml(caption);
        retVal.trackingInfo = videoContentItem.getOmniture();
        retVal.videoImage = videoContentItem.getImageURL();
        retVal.upScale = videoContentItem.isUpscale();
        retVal.subtitlesUrl = videoContentItem.getSubtitlesURL();
        retVal.contentUrl = videoContentItem.getContentUrl();
        retVal.videoHost = videoContentItem.getHost();
        retVal.videoUrl = videoContentItem.getMediaURL();
        retVal.videoShareUrl = videoContentItem.getShareUrl();
        retVal.widthFactor = (videoContentItem.getWidthFactor() != null) && (videoContentItem.getWidthFactor().equalsIgnoreCase("full-bleed")) ? 1 : 0;
        retVal.previewHeight = videoContentItem.getImageHeight();
        retVal.previewWidth = videoContentItem.getImageWidth();
        retVal.videoTitle = videoContentItem.getTitle();
        retVal.placement = UIUtils.floatPositionToIntValue(videoContentItem.getPlacement());
        retVal.vertical = videoContentItem.isVertical();
        retVal.fallbackURL = videoContentItem.getFallbackURL();

        retVal.adConfig = videoContentItem.getAdConfig();

        // Without both conditions the ad fields keep their false defaults, and autoPlay stays
        // false too.
        if (RainbowApplication.canAppShowAds() && retVal.adConfig != null) {

            retVal.preRollOnly = videoContentItem.isPreRollOnly();
            retVal.playAdForEachVideo = retVal.adConfig.isForceAd();

            retVal.autoPlayPreRoll = retVal.adConfig.isAutoPlayPreroll();
            // autoPlay is true only when the ad config auto-plays the preroll and the app-wide
            // video config also enables autoplay.
            retVal.autoPlay = retVal.adConfig.isAutoPlayPreroll() ? RainbowApplication.getInstance().getConfig().getVideoConfig().isAutoPlay() : false;

            retVal.playVideoAds = retVal.adConfig.isPlayVideoAds();
        }

        if (videoContentItem.getContent() != null) {
            retVal.videoId = videoContentItem.getContent().getId();
        }
        retVal.isLive = videoContentItem.isLive();

        return retVal;
    }

    /**
     * Uses the same first-entry "photo" rule as the tweet factory but returns the media item
     * itself. It returns null for null content, missing media, or any other type.
     */
    public static TMediaItem getMediaItemIfAvailable(Content content) {
        if (content == null) return null;
        Entities entities = content.getEntries();
        if (entities != null) {
            TMediaItem[] tMediaItemArrayList = entities.getMedia();
            if (tMediaItemArrayList != null && tMediaItemArrayList.length > 0) {
                TMediaItem mediaItem = tMediaItemArrayList[0];
                if (mediaItem != null && "photo".equals(mediaItem.getType())) {
                    return mediaItem;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the caption, and getCaption gives "" when that is null too, so the result is
     * never null.
     */
    public CharSequence getDisplayTitle() {
        if (videoTitle != null) {
            return videoTitle;
        } else {
            return getCaption();
        }
    }

    private CharSequence getCaption() {
        return videoCaption != null ? videoCaption : "";
    }
}
