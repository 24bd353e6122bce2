package com.lorvalor.rainbow.adapters;

import android.view.View;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.views.RainbowVideoView;

/**
 * ViewHolder for "instagram" style content rendering.  Has a video view.
 */
public final class InstagramVideoHolder extends InstagramHolder {


    /**
     * May be null, in which case no video is set up.
     */
    private final SetupVideoView setupVideoView;
    private final RainbowVideoView vidoeMediaItem;

    public InstagramVideoHolder(SetupVideoView setupVideoView, View inflateInto) {
        super(inflateInto);
        this.setupVideoView = setupVideoView;
        this.vidoeMediaItem = (RainbowVideoView) inflateInto.findViewById(R.id.video_media_slot);
    }

    /**
     * Start the media View's loading for this holder
     *
     * @param contentItem data to load
     * @return true if the video view was set up
     */
    @Override
    protected boolean setMediaContentView(ArticleContentAdapter.InstagramContentItem contentItem) {
        //This is the video
        vidoeMediaItem.setVisibility(View.VISIBLE);
        // The video view is already VISIBLE here, but returning false still hides the enclosing
        // photo slot.
        if (null == setupVideoView) return false;
        // Passes the position stored by bindHolder.
        setupVideoView.setUpPlayableMediaView(vidoeMediaItem, contentItem.videoData, position);
        return true;
    }

    @Override
    protected CharSequence getCaption(ArticleContentAdapter.InstagramContentItem contentItem) {
        // Assumes videoData is non-null. A null caption becomes empty, which hides the caption
        // view.
        return contentItem.videoData.videoCaption != null ? contentItem.videoData.videoCaption : "";
    }
}
