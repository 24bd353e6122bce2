/*
 * Plays one video at a time on a TextureView through a MediaPlayer it builds itself, and relays
 * playback events to ad-player callbacks, video-player callbacks and a completion callback. A
 * Surface must be supplied with setSurface before setVideoPath or setVideoURI; those create the
 * player and prepare it asynchronously, and onPrepared then applies the aspect-ratio transform and
 * any stored seek. Stopping hands stop and release to a background thread. That thread resets the
 * state to idle and posts back to the view to open a URI requested in the meantime. The integer
 * state field is read and written by the UI thread, the release thread and VideoMonitorImpl's
 * polling.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.evrerel.mediaplayer.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public final class TrackingTextureVideoView extends TextureView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    // -1 error, 0 idle, 1 paused, 2 playing, 3 preparing, 4 prepared, 6 releasing
    int state = 0;
    /**
     * Created by openVideo and set to null by the release thread, so callers check it for null or
     * go through isInPlaybackState first.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Must be set before a video is opened; while it is null, openVideo returns without doing
     * anything.
     */
    private Surface surface;
    /**
     * Width over height of the current video, kept until a new non-zero size is known; 0 means
     * unknown, which leaves the transform as it is.
     */
    private float videoAspectRatio;
    /**
     * Notified of prepare, error and pause, in list order.
     */
    final List<TrackingVideoView.VideoPlayerCallback> videoPlayerCallbacks = new ArrayList(1);
    final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList(1);
    /**
     * URI requested while the previous player was being released; the release runnable opens it
     * once the player is gone, then clears it.
     */
    private Uri uriToLoad;
    /**
     * True between detach and attach; while true, a pending URI is not opened after a release.
     */
    private boolean onDetachedFromWindow;
    private boolean shouldPlayOnPrepare = false;
    /**
     * Set when a stop arrives during preparing; onPrepared clears it and stops instead of
     * finishing preparation.
     */
    private boolean shouldStopOnPrepare = false;
    /**
     * Position in milliseconds to seek to once prepared; reset to 0 after every prepare.
     */
    private int seekWhenPrepared = 0;
    private TrackingVideoView.CompleteCallback completeCallback;

    public TrackingTextureVideoView(final Context context) {
        super(context);
    }

    public final void setCompleteCallback(final TrackingVideoView.CompleteCallback completeCallback) {
        Logger.d("setCompleteCallback CompleteCallback %d", state);
        this.completeCallback = completeCallback;
    }

    public final void setSurface(final Surface surface) {
        Logger.d("setSurface %d", state);
        this.surface = surface;
    }

    public final void setVideoPath(final String s) {
        Logger.d("setVideoPath %s %d", s, state);
        this.openVideo(Uri.parse(s));
    }

    public final void onPrepared(final MediaPlayer player) {
        Logger.d("onPrepared %d", state);
        this.state = 4;
        // A stop requested during preparing wins, so the player is released before the aspect
        // ratio, seek or callbacks run.
        if (this.shouldStopOnPrepare) {
            this.shouldStopOnPrepare = false;
            this.stopPlayback();
            return;
        }
        this.handleAspectRatio(player);
        // The state is already 4, so getDuration returns the real duration. A stored seek beyond
        // it is dropped: 90000 ms against a 60000 ms video does not seek.
        final int duration = this.getDuration();
        if (duration > 0 && this.seekWhenPrepared <= duration) {
            player.seekTo(this.seekWhenPrepared);
        }
        this.seekWhenPrepared = 0;
        for (int size = this.videoPlayerCallbacks.size(), i = 0; i < size; ++i) {
            this.videoPlayerCallbacks.get(i).onPrepared(player);
        }
    }

    public final void seekTo(final int n) {
        Logger.d("seekTo %d %d", state, n);
        if (this.isInPlaybackState()) {
            this.mMediaPlayer.seekTo(n);
            return;
        }
        // Before the player is ready the position is kept for onPrepared, and a later seekTo
        // before then overwrites it.
        this.seekWhenPrepared = n;
        this.shouldPlayOnPrepare = true;
    }

    public final void start() {
        Logger.d("start %d", state);
        // Only a player in the paused, playing or prepared state starts; during preparing the
        // request is only recorded, and in idle, error or releasing it is dropped.
        if (!this.isInPlaybackState()) {
            if (this.state == 3) {
                this.shouldPlayOnPrepare = true;
            }
            return;
        }
        this.mMediaPlayer.start();
        final int previousState = this.state;
        this.state = 2;
        // Ad callbacks hear onPlay on the first start after prepare and onResume after a pause;
        // starting while already playing notifies no one.
        switch (previousState) {
            case 4: {
                for (int size = this.adCallbacks.size(), i = 0; i < size; ++i) {
                    this.adCallbacks.get(i).onPlay();
                }
                break;
            }
            case 1: {
                for (int size2 = this.adCallbacks.size(), j = 0; j < size2; ++j) {
                    this.adCallbacks.get(j).onResume();
                }
                break;
            }
        }
    }

    public final void stopPlayback() {
        Logger.d("stopPlayback %d", state);
        stopAsync();
    }

    private void stopAsync() {
    	Logger.d("stopAsync " + state);
      // Stopping a player that is still preparing waits for onPrepared, and the state stays 3
      // meanwhile.
      if (state == 3) {
        shouldStopOnPrepare = true;
        return;
      }
      
      // Without a player there is nothing to release, so the view goes straight to idle; a stop
      // while releasing is ignored, so a player is released only once.
      if (mMediaPlayer == null) {
        state = 0;
      } else if (state != 6) {
    	  state = 6;   
          // Stop and release run off the calling thread; the runnable sets the state back to 0
          // when it is done.
          new Thread(new MediaPlayerReleaseRunnable(this)).start();
      }
    }

    public void onCompletion(MediaPlayer mp) {
      Logger.d("onCompletion %d", this.state);
      // The state stays at playing and the player is kept; it is released only through
      // stopPlayback.
      for(VideoAdPlayer.VideoAdPlayerCallback cb: this.adCallbacks) {
        cb.onEnded();
      }
      if(completeCallback != null) {
        completeCallback.onComplete();
      }
    }

    public boolean onError(MediaPlayer mp, final int what, int extras) {
      Logger.e("onError %d", state);
      // An error while preparing ends the preparation, so the flag is cleared and the stop below
      // releases the player at once instead of waiting for onPrepared.
      if (state == 3) {
        state = -1;
        shouldStopOnPrepare = false;
      }
      this.stopPlayback();
      for(TrackingVideoView.VideoPlayerCallback cb: this.videoPlayerCallbacks) {
        cb.onError();
      } 
      // Returning true marks the error as handled, so MediaPlayer does not go on to call
      // onCompletion.
      return true;
    }

    protected void onAttachedToWindow()
    {
      this.onDetachedFromWindow = false;
      super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow()
    {
      this.onDetachedFromWindow = true;
      super.onDetachedFromWindow();
    }

    /**
     * Letterboxes the video inside the view: it scales about the origin, then centres. With a
     * 1080x1920 view and a 1.778 ratio, new_height is 607, sy is 0.316 and y is 656. A null player
     * keeps the previous ratio, as does an unknown video size; with no ratio yet the matrix is left as is.
     */
    final void handleAspectRatio(MediaPlayer mp)
    {
      if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
        Logger.i("handleAspectRatio MediaPlayer dimensions %d %d", new Object[] { Integer.valueOf(mp.getVideoWidth()), Integer.valueOf(mp.getVideoHeight()) });
        this.videoAspectRatio = ((float) mp.getVideoWidth() / mp.getVideoHeight());
        Logger.i("handleAspectRatio video aspect Ratio %f", new Object[] { Float.valueOf(this.videoAspectRatio) });
      }

      Logger.i("handleAspectRatio videoView dimensions %d %d", new Object[] { Integer.valueOf(getWidth()), Integer.valueOf(getHeight()) });
      Logger.i("handleAspectRatio videoView aspect Ratio %f", new Object[] { Float.valueOf((float) getWidth() / getHeight()) });
      Logger.i("handleAspectRatio change matrix ");
      if (this.videoAspectRatio <= 0) {
        return;
      }

      int width = getWidth();
      int height = getHeight();

      int new_width = width;
      int new_height = height;

      // Fit the video inside the view while keeping its aspect ratio
      if (height > (int)(width / this.videoAspectRatio))
        new_height = (int)(width / this.videoAspectRatio);
      else {
        // Otherwise the view is wider than the video: a 1920x1080 view with a 4:3 video gives
        // new_width 1440 and x 240.
        new_width = (int)(height * this.videoAspectRatio);
      }

      int x = (width - new_width) / 2;
      int y = (height - new_height) / 2;

      Matrix matrix = new Matrix();
      getTransform(matrix);

      float sx = (float) new_width / width;
      float sy = (float) new_height / height;

      matrix.setScale(sx, sy);
      matrix.postTranslate(x, y);
      setTransform(matrix);
    }

    static final class MediaPlayerReleaseRunnable implements Runnable {

    	/**
    	 * Held weakly so the release thread does not keep a discarded view alive; each use checks
    	 * it again because it can clear at any time.
    	 */
    	WeakReference<TrackingTextureVideoView> videoViewRef;

    	public MediaPlayerReleaseRunnable(TrackingTextureVideoView videoView) {
    		videoViewRef = new WeakReference(videoView);
    	}

    	@Override
    	public final void run() {
    		if (videoViewRef.get() == null) return;
    		final MediaPlayer player = videoViewRef.get().getmMediaPlayer();
    		if (player != null) {
    			Logger.d("stopAsync stop and release " + videoViewRef.get().getState());
    			player.stop();
    			player.release();
    		}

    		if (videoViewRef.get() == null) return;

    		// Clearing the player and returning to idle lets openVideo go ahead again; until then
    		// it parks requests in uriToLoad.
    		videoViewRef.get().setmMediaPlayer(null);
    		videoViewRef.get().setState(0);
    		// post queues the reopen on the view's message thread rather than running it on this
    		// background thread.
    		videoViewRef.get().post(new Runnable() {
    			@Override
    			public void run() {
    				if (videoViewRef.get() == null) {
    					return;
    				}
    				final TrackingTextureVideoView videoView = videoViewRef.get();
    				Logger.d("onStop " + videoView.state);
    				// Open a video that was requested while the previous player was being released
    				if (!(videoView.onDetachedFromWindow) && videoView.uriToLoad != null) {
    					videoView.openVideo(videoView.uriToLoad);
    					videoView.uriToLoad = null;
    				}
    			}
    		});
    	}
    }

    final void setVolume(int targetVolume) {
        Logger.d("setVolume %d", state);
        final MediaPlayer mediaPlayer = this.mMediaPlayer;
        if (mediaPlayer == null) {
            return;
        }
        // Logarithmic volume curve
        final int remaining = 100 - targetVolume;
        // targetVolume runs from 0 to 100: 0 gives log 100 / log 100 = 1 and so volume 0; 50 gives
        // 1 − ln 50 / ln 100, about 0.15; 99 and anything from 100 up give 1.
        final float volume = (float) (1.0 - ((remaining > 0) ? Math.log(remaining) : 0.0) / Math.log(100.0));
        mediaPlayer.setVolume(volume, volume);
    }

    public final void pause() {
        Logger.d("pause %d", state);
        if (state == 1) {
            return;
        }
        // Only a player that is really playing is paused and moved to state 1; in any other state
        // the state is unchanged.
        if (this.isInPlaybackState() && this.mMediaPlayer.isPlaying()) {
            this.mMediaPlayer.pause();
            this.state = 1;
        }
        // These callbacks fire even when nothing was paused, for example while preparing.
        for (int size = this.adCallbacks.size(), i = 0; i < size; ++i) {
            this.adCallbacks.get(i).onPause();
        }
        for (int size2 = this.videoPlayerCallbacks.size(), j = 0; j < size2; ++j) {
            this.videoPlayerCallbacks.get(j).onPause();
        }
    }

    public final int getDuration() {
        if (this.isInPlaybackState()) {
            return this.mMediaPlayer.getDuration();
        }
        // -1 outside the playback states, which onPrepared and VideoMonitorImpl treat as an
        // unknown duration.
        return -1;
    }

    public final int getCurrentPosition() {
        if (this.isInPlaybackState()) {
            return this.mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    boolean isInPlaybackState() {
        // Excludes error, idle, preparing and releasing; of the states this class sets, that
        // leaves paused, playing and prepared.
        return this.mMediaPlayer != null && this.state != -1 && this.state != 6 && this.state != 0 && this.state != 3;
    }

    public final void setVideoURI(final Uri uri) {
        Logger.d("setVideoURI %d", state);
        this.openVideo(uri);
    }
    
    public final void mute() {
        Logger.d("mute %d", state);
        try {
            // setVolume(0) gives volume 0, and any exception from the player is swallowed so it
            // does not reach the caller.
            this.setVolume(0);
        }
        catch (final Exception ex) {}
    }

    private void openVideo(final Uri uriToLoad) {
        Logger.d("openVideo %d", state);
        // Without a surface or a URI the call is ignored and no error is reported.
        if (this.surface == null || uriToLoad == null) {
            return;
        }
        // Any current player is stopped first. If that starts a release, the URI waits in
        // uriToLoad; if a player is still preparing, the stop is deferred, the state stays 3 and
        // this URI is not opened.
        this.stopAsync();
        if (state == 6) {
            this.uriToLoad = uriToLoad;
            return;
        }
        if (state != 0) {
            return;
        }
        try {
            ((AudioManager)this.getContext().getSystemService("audio")).requestAudioFocus((AudioManager.OnAudioFocusChangeListener)null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setSurface(this.surface);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setDataSource(this.getContext(), uriToLoad);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation finishes later in onPrepared or onError; state 3 makes any stop wait for
            // it.
            mMediaPlayer.prepareAsync();
            state = 3;
            return;
        }
        catch (final IOException ex) {
            Logger.e(ex, "openVideo");
            // The state becomes -1 and onError runs, which releases a partly built player and
            // tells the video-player callbacks.
            state = -1;
            onError(mMediaPlayer, 0, 0);
            return;
        }
        catch (final Exception ex) {
            Logger.e(ex, "openVideo");
            state = -1;
            onError(mMediaPlayer, 0, 0);
            return;
        }
    }

    /**
     * These accessors serve the release runnable and VideoMonitorImpl; setState writes the value
     * without any check.
     */
    final int getState() {
    	return state;
    }

    public final void setState(int state) {
    	this.state = state;
    }

    public final MediaPlayer getmMediaPlayer() {
    	return mMediaPlayer;
    }

    public final void setmMediaPlayer(MediaPlayer mediaPlayer) {
    	mMediaPlayer = mediaPlayer;
    }

}
