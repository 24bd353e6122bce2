package com.evrerel.mediaplayer.ads;

/**
 * Used to communicate to the wapovideoview regarding ads.
 */
public interface WapoAdsListener {
  void onAdError();

  void onContentResumed();

  void onPlaybackStarted();

  void onPlaybackCompleted();

  void onPlaybackResumed();

  void onPlaybackMidpointReached();

  /**
   * When this returns true, CONTENT_PAUSE_REQUESTED leaves content playing instead of pausing it.
   */
  boolean canSkipAd();

}
