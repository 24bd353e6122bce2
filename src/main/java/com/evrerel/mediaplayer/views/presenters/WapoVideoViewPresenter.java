/*
 * Holds the video view's per-video state in public fields that the view reads and writes, and
 * answers the view's playback questions from them. setCurrentVideo copies a video's stream
 * address, local Uri, caption address and preview address, and resets the per-video counters. The
 * other methods combine those fields, and the contract's ad check, into yes/no answers.
 */
package com.evrerel.mediaplayer.views.presenters;

import android.net.Uri;
import android.text.TextUtils;

import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.tracker.WapoEventLogger;
import com.evrerel.mediaplayer.views.WapoVideoViewContract;

/** State of the video view's current video and the rules read from it. */
public class WapoVideoViewPresenter {
    public final WapoVideoViewContract wapoVideoViewContract;
    public final WapoEventLogger wapoEventLogger;
    public Video currentVideo;
    public Uri currentVideoUri;
    public String currentVideoUrl;
    public String closedCaptionUrl;
    public String currentPreviewImageUrl;
    public Video[] endScreenVideoList;
    public int numTimesPlayed;
    /** -1 loops forever, 0 plays once. */
    public int numTimesToLoop;
    /**
     * setCurrentVideo resets this to 0; it leaves numTimesPlayed and numTimesToLoop unchanged.
     */
    public int numTimesAttemptedRestart;
    public boolean skipAd;
    public boolean initiatedEndScreenThumbnailDownload;
    public boolean useProgressBarForDwnloaded;

    public WapoVideoViewPresenter(WapoVideoViewContract wapoVideoViewContract, WapoEventLogger wapoEventLogger) {
        this.wapoVideoViewContract = wapoVideoViewContract;
        this.wapoEventLogger = wapoEventLogger;
    }

    /**
     * A null video clears all four addresses. skipAd and numTimesToLoop keep their values across
     * videos.
     */
    public void setCurrentVideo(Video video, Video[] videoList) {
        currentVideo = video;
        endScreenVideoList = videoList;
        initiatedEndScreenThumbnailDownload = false;
        numTimesAttemptedRestart = 0;
        currentVideoUrl = video != null ? video.streamUrl : null;
        currentVideoUri = video != null ? video.streamUri : null;
        closedCaptionUrl = video != null ? video.closedCaptionUrl : null;
        currentPreviewImageUrl = video != null ? video.previewImageUrl : null;
    }

    public void setPlayAd(boolean playAd) {
        skipAd = !playAd;
    }

    public boolean isYoutubeVideo() {
        return currentVideo != null && !TextUtils.isEmpty(currentVideo.youtubeId);
    }

    /**
     * True only when there is no local Uri, no stream address, no HLS address and no YouTube id. A
     * video with only hlsUrl set gives false.
     */
    public boolean videoUrlsAreNotAvailable() {
        return currentVideoUri == null && TextUtils.isEmpty(currentVideoUrl)
                && (currentVideo == null || TextUtils.isEmpty(currentVideo.hlsUrl)) && !isYoutubeVideo();
    }

    public boolean shouldRequestAds() {
        // skipAd is checked first, so the view is not asked about ads when they are to be skipped.
        return !skipAd && wapoVideoViewContract.hasAdsAvailable();
    }

    public boolean equalsCurrentVideoUrl(String url) {
        // A null current address never matches, not even a null argument.
        return currentVideoUrl != null && currentVideoUrl.equals(url);
    }

    public boolean hasPreviewImageUrl() {
        return !TextUtils.isEmpty(currentPreviewImageUrl);
    }

    public boolean isLoopingVideo() {
        // Both -1 and any positive count loop.
        return numTimesToLoop != 0;
    }

    public boolean hasEndScreenItems() {
        return endScreenVideoList != null && endScreenVideoList.length > 0;
    }

    /** A downloaded video shows the progress bar only when asked to. */
    public boolean shouldShowProgressBar() {
        // A streamed video, one with no local Uri, always shows the bar.
        return currentVideoUri == null || useProgressBarForDwnloaded;
    }
}
