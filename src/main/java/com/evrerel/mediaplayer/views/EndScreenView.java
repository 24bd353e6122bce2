package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.util.CommonUtil;
import com.evrerel.mediaplayer.util.TypefaceUtil;

import java.lang.ref.WeakReference;

/**
 * Shows up to two related-video thumbnails and a replay control. Thumbnail clicks and replay
 * clicks go through the EndScreenViewCallback.
 */
public class EndScreenView extends LinearLayout implements EndScreenThumbnailView.OnViewClickCallback {

    protected EndScreenThumbnailView primaryThumbnailView;

    protected EndScreenThumbnailView secondaryThumbnailView;

    protected LinearLayout thumbnailContainer;

    protected LinearLayout replayViewContainer;

    protected ImageButton replayVideoBtn;

    protected TextView replayVideoTextBtn;

    protected TextView title;

    private EndScreenViewCallback endScreenViewListener;

    /**
    * EndScreenView constructor
    *
    * @param context context for an activity
    */
    private EndScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
    * The EndScreenViewCallback EndScreenView callback. Used to communicate back to the media player that the replay
    * button has been clicked.
    */
    public static final class EndScreenViewCallback {

        /**
         * Held weakly, so the callback does not keep the video view alive. Once that view is
         * collected, replay and thumbnail clicks do nothing.
         */
        WeakReference<WapoVideoView> viewWeakReference;

        public EndScreenViewCallback(WapoVideoView view) {
            viewWeakReference = new WeakReference<>(view);
        }

        final void rePlay() {

            WapoVideoView videoView = viewWeakReference.get();
            if (videoView != null) {
                videoView.playVideo(0L);
            }

        }
    }

    /**
    * EndScreenView constructor
    *
    * @param context context for an activity
    */
    public EndScreenView(Context context) {
        this(context, null);
    }

    /**
     * The subclass calls this after view binding. Both thumbnail views and title must already be
     * set.
     */
    protected final void init() {

        primaryThumbnailView.setOnViewClickCallback(this);
        secondaryThumbnailView.setOnViewClickCallback(this);
        setBackgroundColor(getResources().getColor(R.color.endScreenBackground));
        title.setTypeface(TypefaceUtil.get(getContext(), "FranklinITCStd-Bold.otf"));
        setOrientation(LinearLayout.VERTICAL);

    }

    /**
     * Call to update the thumbnail image and title for the two related videos.
     *
     * @param relatedVideos
     *            Array of related video's.
     */
    public void setEndScreenData(final Video[] relatedVideos) {

        // relatedVideos must not be null, and only its first two entries are used. Views are only
        // ever made visible here. After a shorter array, a thumbnail shown by an earlier call
        // keeps its old video.
        if (relatedVideos.length > 0) {
            primaryThumbnailView.updateViewContent(relatedVideos[0]);
            primaryThumbnailView.setVisibility(View.VISIBLE);
        }

        if (relatedVideos.length > 1) {
            secondaryThumbnailView.updateViewContent(relatedVideos[1]);
            secondaryThumbnailView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the listener, EndScreenView.EndScreenViewCallback, for click actions and other call backs made by the
     * end screen view.
     *
     * @param viewCallback
     *            EndScreenView.EndScreenViewCallback
     */
    public void setEndScreenViewCallback(final EndScreenViewCallback viewCallback) {
        this.endScreenViewListener = viewCallback;
    }

    /**
     * The method animateEndScreen will slide in the end screen ui element from the right and then fade in the re-play
     * video button.
     */
    public final void animateEndScreen() {
        final Context context = getContext();
        final View container = thumbnailContainer;

        CommonUtil.AnimationCallback animationListener = new CommonUtil.AnimationCallback() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                CommonUtil.fadeIn(replayViewContainer, null, 300L, 0L);
            }
        };

        // fillAfter keeps the container at its slid-in position. The replay container fades in
        // over 300 ms only after the slide ends, so with no container it never appears.
        if (container != null) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            animation.setAnimationListener(animationListener);
            animation.setStartOffset(0L);
            container.startAnimation(animation);
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onEndScreenThumbnailViewClick(final Video video) {
        if (null != endScreenViewListener) {

            WapoVideoView videoView = endScreenViewListener.viewWeakReference.get();
            if (videoView != null) {
                // The current video is switched before rePlay, so the clicked video plays with the
                // same related list.
                videoView.setCurrentVideo(video, videoView.getRelatedVideos());
                endScreenViewListener.rePlay();
            }

        }
    }

    public final void onReplayAction() {
        if (null != endScreenViewListener) {
            endScreenViewListener.rePlay();
        }
    }

}
