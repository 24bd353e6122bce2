/*
 * Wraps the platform VideoView so that its prepare, completion and error events pass through this
 * class. The class keeps its own integer state and relays events to ad-player callbacks,
 * video-player callbacks and a completion callback. The constructor registers the view as its own
 * listener, and setVideoURI with headers moves it into preparing. A stop requested while preparing
 * is deferred until onPrepared, and completion resets the player and returns to idle. The state
 * uses the same numbers as TrackingTextureVideoView.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ALL")
public final class TrackingVideoView extends VideoView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Starts at 0, idle.
	 */
	private int state;
    private CompleteCallback completeCallback;
    /**
     * Set by a stop during preparing; onPrepared clears it.
     */
    private boolean shouldStopOnPrepare;
    /**
     * The prepared player, kept for setVolume; null until the first onPrepared.
     */
    private MediaPlayer mediaPlayer;
    private final List<VideoPlayerCallback> videoPlayerCallbacks = new ArrayList(1);
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList(1);

    public final void setCompleteCallback(final CompleteCallback completeCallback) {
    	this.completeCallback = completeCallback;
    }

    /**
     * Ad callbacks get onPlay when starting from idle, preparing or prepared, and onResume when
     * starting from paused.
     */
    public final void start() {
    	super.start();
    	final int n = state;
    	// The state becomes 2 whatever super.start did, and starting from playing or error
    	// notifies no one.
    	state = 2;
    	switch (n) {
    	case  0:
    	case  3:
    	case  4:
    		final int size = adCallbacks.size();
    		int i = 0;
    		while (i < size) {
    			adCallbacks.get(i).onPlay();
    			i++;
    		}
    		break;

    	case  1:
    		final int size2 = adCallbacks.size();
    		int j = 0;
    		while (j < size2) {
    			adCallbacks.get(j).onResume();
    			j++;
    		}
    		break;
    	}
    }

    public final void pause() {
    	if (state == 1) {
    		return;
    	}
    	// Past the early return, this path sets state 1 and notifies both callback lists whether
    	// or not anything was playing.
    	super.pause();
    	state = 1;
    	final int size = adCallbacks.size();
    	int i = 0;
    	while (i < size) {
    		adCallbacks.get(i).onPause();
    		i++;
    	}
    	final int size2 = videoPlayerCallbacks.size();
    	int j = 0;
    	while (j < size2) {
    		videoPlayerCallbacks.get(j).onPause();
    		j++;
    	}
    }

    @Override
    public final void stopPlayback() {
    	// 3 = preparing
    	if (state == 3) {
    		this.shouldStopOnPrepare = true;
    	}
    	else if (state != 0) {
    		super.stopPlayback();
    		this.onStop();
    	}
    }

    private void onStop() 
    {
      if(state == 0) { return; }

      state = 0;
    }

    public void onCompletion(MediaPlayer mp)
    {
      // The player is reset and reattached to this view's SurfaceHolder before the state goes to 0
      // and the callbacks run.
      mp.reset();
      mp.setDisplay(getHolder());
      onStop();
      for(VideoAdPlayer.VideoAdPlayerCallback cb: adCallbacks) {
        cb.onEnded();
      }
      if(this.completeCallback != null) {
        this.completeCallback.onComplete();
      }
    }

    public boolean onError(MediaPlayer mp, int what, int extra)
    {
      // Callbacks hear the error before the state changes.
      for(VideoPlayerCallback cb: videoPlayerCallbacks) {
        cb.onError();
      }
      // An error while preparing ends the preparation, so the stop below is not deferred.
      if (state == 3) {
        state = -1;
        shouldStopOnPrepare = false;
      }
      this.stopPlayback();

      // Returning true keeps MediaPlayer from also calling onCompletion.
      return true;
    }

    public void onPrepared(MediaPlayer mp)
    {
      mediaPlayer = mp;
      // 4 = prepared; a start during preparing has already moved the state on.
      if (state == 3) {
        state = 4;
      }
      // A deferred stop reaches stopPlayback with state 4, so the player stops and the state goes
      // to 0 without telling the video-player callbacks.
      if (shouldStopOnPrepare) {
        shouldStopOnPrepare = false;
        this.stopPlayback();
        return;
      }
      for (VideoPlayerCallback cb : videoPlayerCallbacks)
        cb.onPrepared(mp);
    }

    public void setOnCompletionListener (MediaPlayer.OnCompletionListener listener)
    {
      // Throws so the listener set in the constructor cannot be replaced; completion is heard
      // through setCompleteCallback.
      throw new UnsupportedOperationException();
    }

    private void setVolume(int targetVolume)
    {
      if (mediaPlayer == null) {
          return;
      }

      // Logarithmic volume curve
      final int remaining = 100 - targetVolume;
      // Same curve as the texture view: 0 gives 0, 50 about 0.15, and 99 or more gives 1.
      final float volume = (float)(1 - (remaining > 0 ? Math.log(remaining) : 0) / Math.log(100));
      mediaPlayer.setVolume(volume, volume);
    }

    protected TrackingVideoView(Context context) {
      super(context);
      // Registered through super because this class's setOnCompletionListener throws.
      super.setOnPreparedListener(this);
      super.setOnCompletionListener(this);
      super.setOnErrorListener(this);
    }

    int getState()
    {
      return state;
    }

    public void setVideoURI(Uri uri, Map<String, String> headers)
    {
      super.setVideoURI(uri, headers);
      // Any URI set this way counts as preparing, so a stop before onPrepared is deferred.
      state = 3;
    }

    /**
     * Told when a video finishes, after the ad callbacks' onEnded.
     */
    public static abstract interface CompleteCallback
    {
      public abstract void onComplete();
    }

    public static abstract interface VideoPlayerCallback
    {
      public abstract void onPrepared(MediaPlayer paramMediaPlayer);

      public abstract void onError();

      public abstract void onPause();
    }

}
