/*
 * Runs a video view's repeating player UI updates and its end screen as messages handled on this
 * Handler's looper. The public methods only post messages, and handleMessage does the work for
 * each one. The timeline and play-time messages reschedule themselves until removePlaybackMessages
 * or stopProgressBarUpdates removes them. The timeline chain also ends once its update condition
 * fails. The view is held weakly, so every message first checks that the view still exists. Items
 * passed to setEndScreenVideoItems feed both the thumbnail prefetch and the end screen built on
 * SHOW_END_SCREEN, and endScreenView keeps that screen for later removal.
 */
package com.evrerel.mediaplayer.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.image.WapoImageLoader;
import com.evrerel.mediaplayer.image.WapoImageLoaderImpl;
import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.util.CommonUtil;
import com.evrerel.mediaplayer.views.EndScreenView;
import com.evrerel.mediaplayer.views.EndScreenView_;
import com.evrerel.mediaplayer.views.WapoVideoView;

import java.lang.ref.WeakReference;

final public class PlaybackEndScreenHandlerImpl extends Handler implements PlaybackEndScreenHandler {
    private static final int TIMELINE_PROGRESS_BAR_UPDATE = 1;
    private static final int SHOW_END_SCREEN = 2;
    private static final int DOWNLOAD_END_SCREEN_THUMBNAILS = 3;
    private static final int REMOVE_ENDSCREEN = 4;
    private static final int CONTINUOUS_PLAY_IN_TERVAL = 5;
    private static final int INITIAL_PROGRESS_UPDATE_DELAY = 500;
    private static final int PROGRESS_UPDATE_DELAY = 1000;
    /**
     * Weak, so queued messages do not keep the view reachable.
     */
    private WeakReference<WapoVideoView> mTarget;

    private Video[] endScreenVideoItems;
    private WapoImageLoader wapoImageLoader;
    /**
     * Null until the first SHOW_END_SCREEN; the removal paths act on whatever view this holds.
     */
    EndScreenView endScreenView;


    public PlaybackEndScreenHandlerImpl(WapoVideoView videoView) {
        mTarget = new WeakReference<>(videoView);
        // The loader is a singleton, and only the context from its first creation is kept.
        wapoImageLoader = WapoImageLoaderImpl.getInstance(videoView.getContext());
    }

    @Override
    public void handleMessage(Message msg) {
        // If the view is gone, the message is dropped and no repeat is scheduled, so any repeating
        // chain ends here.
        WapoVideoView videoView = mTarget.get();
        if (videoView == null) {
            return;
        }
        switch (msg.what) {
            case TIMELINE_PROGRESS_BAR_UPDATE:
                // During the first second the poll runs every 500 ms, whatever the state of the
                // controls or playback.
                if (videoView.getPlayTime() <= 1000) { // retry sooner until playback is past the first second
                    receiveAndSendUpdate(TIMELINE_PROGRESS_BAR_UPDATE, INITIAL_PROGRESS_UPDATE_DELAY);
                    return;
                }
                // When this is false nothing is rescheduled, and updates stay stopped until
                // startProgressBarUpdates posts again.
                boolean updateTimeLine = !videoView.dragging && videoView.videoPlayer.playerControlsView.isShowingPrimaryControls() && videoView.isPlaying();
                if (updateTimeLine) {
                    int getPlayTimeValue = 0;
                    if (videoView.videoPlayer != null && !videoView.dragging) {
                        videoView.hideLargePlayButton();
                        // Once playback has moved past the first second, a preview image that is
                        // still visible is cleared away.
                        if(videoView.videoViewConfig.showPreviewImage && videoView.videoPlayer.previewImage.getVisibility() == View.VISIBLE){
                            videoView.clearBackground();
                        }
                        videoView.videoPlayer.playerControlsView.setTimeViews(videoView.videoPlayer.getDuration(), (int) videoView.videoPlayer.getPlayheadTime());
                        // For example, a play time of 2300 ms gives 2300 % 1000 = 300, so the next
                        // update comes after 700 ms, at about 3000 ms.
                        getPlayTimeValue = videoView.getPlayTime();
                    }
                    // schedule the next update at the next full second of play time
                    receiveAndSendUpdate(TIMELINE_PROGRESS_BAR_UPDATE, PROGRESS_UPDATE_DELAY - getPlayTimeValue % PROGRESS_UPDATE_DELAY);
                }
                break;
            case CONTINUOUS_PLAY_IN_TERVAL:
                // Only positive play times are stored, in a static field on WapoVideoView, so a
                // zero reading never overwrites the last known position.
                if (videoView.getPlayTime() > 0) {
                    WapoVideoView.currentPlayHeadTime = videoView.getPlayTime();
                }
                // Repeats every second without condition until removePlaybackMessages removes it.
                receiveAndSendUpdate(CONTINUOUS_PLAY_IN_TERVAL, PROGRESS_UPDATE_DELAY);
                break;
            case DOWNLOAD_END_SCREEN_THUMBNAILS:
                // With null or empty items nothing is prefetched.
                boolean areItemsNotLoaded = (endScreenVideoItems == null || endScreenVideoItems.length == 0);
                if (areItemsNotLoaded) {
                    return;
                }
                for (Video video : endScreenVideoItems) {
                    // Requests each preview image at the end-screen thumbnail size before the
                    // screen is shown.
                    wapoImageLoader.fetchImageWithResourceDimens(video.previewImageUrl, R.dimen.endScreenThumbnailWidth, R.dimen.endScreenThumbnailHeight);
                }
                break;
            case SHOW_END_SCREEN:
                // Each show builds a new view and replaces the stored reference, so later removals
                // affect only the latest view.
                endScreenView = EndScreenView_.build(videoView.getContext());
                endScreenView.setEndScreenViewCallback(new EndScreenView.EndScreenViewCallback(videoView));
                endScreenView.setEndScreenData(endScreenVideoItems);
                videoView.addView(endScreenView);
                // The end screen's own animation starts only after the fade-in has ended.
                CommonUtil.fadeIn(endScreenView, new CommonUtil.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                endScreenView.animateEndScreen();
                            }
                        },
                        300, 0
                );
                break;
            case REMOVE_ENDSCREEN:
                // Posted when the slide-out animation ends.
                videoView.removeView(endScreenView);
                break;
        }
    }

    @Override
    public void removePlaybackMessages() {
        removeMessages(TIMELINE_PROGRESS_BAR_UPDATE);
        removeMessages(CONTINUOUS_PLAY_IN_TERVAL);
    }

    @Override
    public void removeEndScreenWithAnimation() {
        final WapoVideoView videoView = mTarget.get();
        if (videoView == null || videoView.getContext() == null || endScreenView == null) {
            return;
        }
        final Context context = videoView.getContext();
        View view = endScreenView;
        if (context == null || view == null) {
            return;
        }
        View animatedView = view;
        // The view slides out after a 150 ms offset, and fill-after holds it at its end position
        // until REMOVE_ENDSCREEN detaches it. If the animation fails to load, nothing is posted
        // and the view stays attached.
        Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left);
        if (mAnimation != null) {
            mAnimation.setAnimationListener(new CommonUtil.AnimationCallback() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is posted as a message, so it runs in a later loop pass and not
                    // inside the animation callback.
                    sendEmptyMessage(REMOVE_ENDSCREEN);
                }
            });
            mAnimation.setStartOffset(150);
            mAnimation.setFillEnabled(true);
            mAnimation.setFillAfter(true);
            animatedView.startAnimation(mAnimation);
        }
        animatedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void removeEndScreenView() {
        // Detaches the view at once with no animation, and the stored reference is left set.
        final WapoVideoView videoView = mTarget.get();
        if (videoView != null && endScreenView != null) {
            videoView.removeView(endScreenView);
        }
    }

    @Override
    public void setEndScreenVideoItems(Video[] videoItems) {
        // The array is stored as given and is read by the next thumbnail download and the next
        // show.
        endScreenVideoItems = videoItems;
    }

    @Override
    public void stopProgressBarUpdates() {
        removeMessages(TIMELINE_PROGRESS_BAR_UPDATE);
    }

    @Override
    public void showEndScreen() {
        sendEmptyMessage(SHOW_END_SCREEN);
    }

    @Override
    public void startTrackingPlayTime() {
        sendEmptyMessage(CONTINUOUS_PLAY_IN_TERVAL);
    }

    @Override
    public void downloadEndScreenThumbs() {
        sendEmptyMessage(DOWNLOAD_END_SCREEN_THUMBNAILS);
    }

    @Override
    public void startProgressBarUpdates() {
        sendEmptyMessage(TIMELINE_PROGRESS_BAR_UPDATE);
    }

    /**
     * Takes a pooled Message and queues it after the given delay in milliseconds.
     */
    private void receiveAndSendUpdate(int msgValue, int delayMilliSec) {
        Message msg = obtainMessage(msgValue);
        sendMessageDelayed(msg, delayMilliSec);
    }
}
