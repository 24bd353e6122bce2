/*
 * Contract for periodically reporting a texture video view's watched percentage, stoppable.
 */
package com.evrerel.mediaplayer.views;

public interface VideoMonitor {
  void monitor(WapoPlayer.WapoPlayerCallback wapoPlayerCallback, TrackingTextureVideoView videoView);
  void stop();
}
