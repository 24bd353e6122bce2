/*
 * Shows one related video as a vertical pair of a thumbnail image and a title, and reports taps to
 * a registered callback along with the video last shown. The view fields are not looked up here: a
 * subclass assigns videoThumbnail and videoTitle and then calls init(). init() needs videoTitle to
 * be set, and it must run before updateViewContent, because that method uses the image loader that
 * init() obtains.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.image.WapoImageLoader;
import com.evrerel.mediaplayer.image.WapoImageLoaderImpl;
import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.util.TypefaceUtil;

public class EndScreenThumbnailView extends LinearLayout {

    protected ImageView videoThumbnail;

    protected TextView videoTitle;

    private Video video;

    private WapoImageLoader wapoImageLoader;

    private OnViewClickCallback onViewClickCallback;

    public interface OnViewClickCallback {
        void onEndScreenThumbnailViewClick(Video video);
    }

    public EndScreenThumbnailView(final Context context) {
        this(context, null);
    }

    public EndScreenThumbnailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Sets the title font and fetches the image loader; it dereferences videoTitle, so it fails if
     * that field has not been assigned yet.
     */
    protected final void init() {

        videoTitle.setTypeface(TypefaceUtil.get(getContext(), "FranklinITCStd-Light.otf"));
        wapoImageLoader = WapoImageLoaderImpl.getInstance(getContext());
        setOrientation(LinearLayout.VERTICAL);

    }

    public final void updateViewContent(final Video video) {
        this.video = video;

        // A null title is shown as an empty string.
        String title = (this.video.title != null) ? this.video.title : "";
        videoTitle.setText(title);
        wapoImageLoader.loadCenteredImageWithResourceDimens(this.video.previewImageUrl, videoThumbnail,
                R.dimen.endScreenThumbnailWidth, R.dimen.endScreenThumbnailHeight);
    }

    /**
     * If updateViewContent has never been called, the callback receives null.
     */
    public final void onVideoPlayAction() {
        if (null != onViewClickCallback) {
            onViewClickCallback.onEndScreenThumbnailViewClick(this.video);
        }
    }

    public void setOnViewClickCallback(OnViewClickCallback callback) {
        this.onViewClickCallback = callback;
    }

    protected void setVideoTitleView(TextView videoTitleView) {
        this.videoTitle = videoTitleView;
    }

    protected void setWapoImageLoader(
            WapoImageLoader wapoImageLoader) {
        this.wapoImageLoader = wapoImageLoader;
    }

}
