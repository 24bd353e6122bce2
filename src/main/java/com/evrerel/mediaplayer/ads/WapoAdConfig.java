/*
 * Serializable holder of three ad-playback flags, all false by default; only playAdForEachVideo is
 * public, the other two are package-private.
 */
package com.evrerel.mediaplayer.ads;

import java.io.Serializable;

/**
 * This is the config for the ad.
 */
public final class WapoAdConfig implements Serializable {

  public boolean playAdForEachVideo = false;

  boolean preRollOnly = false;
  boolean autoPlayPreRoll = false;

  public WapoAdConfig() {
  }

  /**
   * Argument order is preRollOnly, then playAdForEachVideo, unlike the field order.
   */
  public WapoAdConfig(final boolean preRollOnly, final boolean playAdForEachVideo,
      final boolean autoPlayPreRoll) {
    this.preRollOnly = preRollOnly;
    this.playAdForEachVideo = playAdForEachVideo;
    this.autoPlayPreRoll = autoPlayPreRoll;
  }
}
