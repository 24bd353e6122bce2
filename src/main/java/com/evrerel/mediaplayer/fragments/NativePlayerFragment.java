/*
 * Hosts a WapoVideoView, inflates the player layout and passes pause, resume and destroy on to
 * that view. In onActivityCreated it looks up a host callback, the parent fragment or else the
 * activity, which answers network checks. The configuration fields and wapoVideoView are filled in
 * by NativePlayerFragment_, from the fragment arguments and once the view exists. The
 * WapoPlayerListener callbacks are empty except for the network check and the picture-in-picture
 * button.
 */
package com.evrerel.mediaplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.model.VideoViewConfig;
import com.evrerel.mediaplayer.util.Logger;
import com.evrerel.mediaplayer.views.WapoVideoView;

/**
 * The main fragment for playing the wapo videos.
 */

public class NativePlayerFragment extends Fragment implements WapoVideoView.WapoPlayerListener {

    /**
     * Null until NativePlayerFragment_ finds it in onViewChanged; onPause, onResume and onDestroy
     * check it before use.
     */
    WapoVideoView wapoVideoView;

    // These are the configuration variables for the fragment,
    // filled from the fragment arguments.
    Video currentVideo;
    String currentPreviewImageUrl;
    /**
     * Because the subclass passes !skipAd to setPlayAd, no ad plays unless the arguments set
     * skipAd to false.
     */
    boolean skipAd = true;
    boolean useProgressBarForDwnloaded = true;
    boolean showRotateButton = false;
    boolean showShareButton = false;
    /**
     * Fallback ad URL from resources, used when adTagUrl is null or empty.
     */
    String configAdUrl;
    VideoViewConfig videoViewConfig;
    String adTagUrl;
    /**
     * Set once in onActivityCreated and cleared in onDestroy.
     */
    private NativePlayerFragmentListener mCallback;
    private boolean visibleInActivity = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCallback != null) {
            // no need to set the callback listener if it is already set
            return;
        }

        // The parent fragment wins over the activity; if the chosen host doesn't implement the
        // listener, the cast throws and mCallback stays null, so hasNetwork returns false.
        try {
            final Fragment parent = this.getParentFragment();
            if (parent != null) {
                mCallback = (NativePlayerFragmentListener) parent;
            }
            else {
                mCallback = (NativePlayerFragmentListener) getActivity();
            }
        } catch (final ClassCastException e) {
            Logger.w("the callback is not currently available");
        }
    }

    @Override
    public boolean hasNetwork() {
        // With no host callback attached, the network is treated as unavailable.
        return mCallback != null && mCallback.hasNetwork();
    }

    @Override
    public void onNetworkUnavailable() {
    }

    @Override
    public void videoPlayStarted() {
    }

    @Override
    public void videoPercentageWatched(float percentage) {
    }

    @Override
    public void videoPlayCompleted(boolean isAdPlaying) {
    }

    @Override
    public void onPIPButtonClicked() {
        // Forwards the click to the view only while a host callback is attached.
        if (mCallback != null) {
            wapoVideoView.onPIPButtonClicked();
        }
    }

    @Override
    public void onShareButtonClicked() {
    }

    @Override
    public void onRotateButtonClicked() {
    }

    @Override
    public void onPlayPauseCalled(boolean isWhenPlaying) {
    }

    @Override
    public void playerErrorOccurred() {
    }

    @Override
    public void adPlayStarted() {
    }

    @Override
    public void adPlayCompleted() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the view itself; NativePlayerFragment_
        // keeps this returned view and looks up the player in it.
        final View view = inflater.inflate(R.layout.fragment_player, container, false);
        Logger.i("in onCreateView() method");
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("CALLED ON PAUSE-----------------------");
        if (wapoVideoView != null) {
            // Playback is paused first, then the view's runnables are cleared.
            wapoVideoView.pause();
            wapoVideoView.clearRunnables();
        }
    }

    @Override
    public void onResume() {
        Logger.i("CALLED ON RESUME-----------");
        if (wapoVideoView != null) {
            // videoViewConfig is not null-checked here; onViewChanged sets a default config before
            // it configures the view, so the config is non-null whenever wapoVideoView is set up.
            if (videoViewConfig.playOnResume) {
                wapoVideoView.resumePlay();
            } else {
                // When not resuming, the background and optional large play button appear only if
                // neither content nor an ad is playing.
                if (!wapoVideoView.isPlaying() && !wapoVideoView.isShowingAd()) {
                    wapoVideoView.showBackground();
                    if (videoViewConfig.showLargePlayButton) {
                        wapoVideoView.showLargePlayButton();
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Logger.i("CALLED ON DESTROY-----------------------");
        if (wapoVideoView != null) {
            // Stops the view and drops its player and its listener reference to this fragment
            // before the field is cleared.
            wapoVideoView.stop();
            wapoVideoView.clearRunnables();
            wapoVideoView.videoPlayer = null;
            wapoVideoView.wapoPlayerListener = null;
            wapoVideoView = null;
        }
        mCallback = null;
        super.onDestroy();
    }

    // -----------------------------------------------------------------------------
    // Inner Classes / Interfaces
    // -----------------------------------------------------------------------------

    public interface NativePlayerFragmentListener {
        /**
         * Implemented by whichever host is found: the parent fragment, or else the activity.
         */
        boolean hasNetwork();
    }

}
