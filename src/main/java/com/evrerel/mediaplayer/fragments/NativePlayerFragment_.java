/*
 * Wires NativePlayerFragment to its arguments and views through the androidannotations notifier.
 * onCreate reads the fallback ad URL and copies fragment arguments into the inherited fields.
 * onCreateView keeps the root view, and onViewCreated fires the notifier, which calls
 * onViewChanged. That method finds the player view, applies config, ad URL, ad and progress
 * settings and the listener, sets the video, and may start playback.
 */
package com.evrerel.mediaplayer.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.model.VideoViewConfig;
import com.evrerel.mediaplayer.util.Logger;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NativePlayerFragment_ extends NativePlayerFragment
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // This fragment's notifier is swapped in so the static register call attaches the fragment to
    // it; the previous notifier is restored at the end.
    OnViewChangedNotifier previousNotifier =
        OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // getActivity() is dereferenced, so the fragment must be attached when onCreate runs.
    Resources resources_ = getActivity().getResources();
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    configAdUrl = resources_.getString(R.string.ad_url);
    // Arguments are copied before super.onCreate, so the fields are already set when the base
    // lifecycle continues.
    this.injectFragmentArguments_();
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    // Only keys that are present overwrite fields; for example, with no skipAd key, skipAd keeps
    // its default of true.
    if (args_ != null) {
      if (args_.containsKey("currentVideo")) {
        currentVideo = ((Video) args_.getSerializable("currentVideo"));
      }
      if (args_.containsKey("currentPreviewImageUrl")) {
        currentPreviewImageUrl = args_.getString("currentPreviewImageUrl");
      }
      if (args_.containsKey("skipAd")) {
        skipAd = args_.getBoolean("skipAd");
      }
      if (args_.containsKey("useProgressBarForDwnloaded")) {
        useProgressBarForDwnloaded = args_.getBoolean("useProgressBarForDwnloaded");
      }
      if (args_.containsKey("showRotateButton")) {
        showRotateButton = args_.getBoolean("showRotateButton");
      }
      if (args_.containsKey("showShareButton")) {
        showShareButton = args_.getBoolean("showShareButton");
      }
      if (args_.containsKey("videoViewConfig")) {
        videoViewConfig = args_.getParcelable("videoViewConfig");
      }
      if (args_.containsKey("adTagUrl")) {
        adTagUrl = args_.getString("adTagUrl");
      }
    }
  }

  @Override
  public <T extends View> T internalFindViewById(final int id) {
    // Returns null before onCreateView and after onDestroyView, when no root view is held.
    return contentView_ == null ? null : (T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    wapoVideoView = null;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires onViewChanged only after contentView_ is stored, so the lookup below can find the
    // player view.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(final HasViews hasViews) {
    // Null if the root view has no view with this id, in which case none of the setup below runs.
    wapoVideoView = hasViews.internalFindViewById(R.id.wapo_player_view);

    Logger.d("setting up the player");

    if (videoViewConfig == null) {
      Logger.i("the config value is null");
      // A default-built config keeps the autoPlay check and onResume from reading a null config.
      videoViewConfig = new VideoViewConfig.Builder().build();
    }

    if (wapoVideoView != null) {
      wapoVideoView.setVideoViewConfig(videoViewConfig);
      // For example, a null or empty adTagUrl argument falls back to configAdUrl; otherwise the
      // argument's URL is used.
      wapoVideoView.setAdTagUrl(TextUtils.isEmpty(adTagUrl) ? configAdUrl : adTagUrl);
      // Inverted flag: the default skipAd of true gives setPlayAd(false).
      wapoVideoView.setPlayAd(!skipAd);
      wapoVideoView.setUseProgressBarForDwnloaded(useProgressBarForDwnloaded);
      // Routes the view's player callbacks to the NativePlayerFragment methods.
      wapoVideoView.setWapoPlayerListener(this);

      if (currentVideo != null) {
        wapoVideoView.setCurrentVideo(currentVideo, null);
      }

      if (videoViewConfig.autoPlay) {
        // Playback starts here only when autoPlay is set; otherwise onResume decides whether the
        // background and play button show.
        wapoVideoView.playVideo(0L);
      }

      Logger.d("player set up complete");
    }
  }
}
