/*
 * A custom ViewGroup that stacks a texture-backed video view, a controls overlay, a preview image
 * and an ad container, and plays both content and IMA ads through the same video view. Content
 * calls (playContent, pauseContent, resumeContent, stop) and ad calls (loadAd, playAd, pauseAd,
 * resumeAd, stopAd) share one state field and one saved playback position, so switching between
 * them depends on what the other side last stored. Subtitle results come back through
 * SubtitlesTextListener and are posted to the controls view. Video view and controls events are
 * forwarded to a WapoPlayerCallback. Measurement sizes the children from the parent spec, scales
 * only the video by mCurrentScale, and pins every child to the top-left padding corner.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.tracker.WapoTrackerImpl_;
import com.evrerel.mediaplayer.util.Logger;

/**
 * Plays four roles at once: surface listener for the video view, IMA VideoAdPlayer, subtitles
 * listener, and video view callback; the constructor registers it for the last of these.
 */
public class WapoPlayer extends ViewGroup implements TextureView.SurfaceTextureListener, VideoAdPlayer, SubtitlesTextListener, TrackingVideoView.VideoPlayerCallback {

	/**
	 * Content and ad states live in one field, so isPlaying reports true for both PLAYING and
	 * AD_PLAYING.
	 */
	public enum State {
		STOPPED, PAUSED, PLAYING, ERROR, AD_PLAYING, AD_STOPPED, AD_PAUSED
	}
	/**
	 * Null until setAdUiContainer runs; playAd and resumeAd use it without a null check, so it
	 * must be set before an ad plays.
	 */
	FrameLayout adUiContainer;
	public ImageView previewImage;
	private SubtitlesService subtitlesService;
	public PlayerControlsView playerControlsView;
	TrackingTextureVideoView textureVideo;
	VideoMonitor videoMonitor;


	/**
	 * onError, onPause and onPrepared are forwarded without a null check, so a callback must be
	 * set before the video view reports them; control and scrubber events check for null.
	 */
	public interface WapoPlayerCallback {
		void onStartTrackingSeekBar();

		void onStopTrackingSeekBar();

		void onError();

		void onPause();

		void onPrepared(MediaPlayer mp);

		void onShareButtonClicked();

		void onRotateButtonClicked();

		void onPauseButtonClicked();

		void onPIPButtonClicked();

		void videoPercentageWatched(float percentage);

	}

	/**
	 * Turns scrubber progress, treated as thousandths of the duration, into a seek in
	 * milliseconds.
	 */
	final SeekBar.OnSeekBarChangeListener seekListener = new ScrubberBarChangeListener();
	private final PlayerControlsView.ControlsCallback controlsCallback = new PlayerControlsCallback();
	// saved state
	public String savedContentUrl = "";
	public Uri savedContentUri;
	public String savedClosedCaptionsUrl = "";
	/**
	 * Milliseconds; shared by content resume and ad resume, and reset to 0 whenever new content is
	 * loaded.
	 */
	private int savedContentPosition = 0;
	boolean contentPlaying = false;
	WapoPlayerCallback wapoPlayerCallback;
	State state = State.STOPPED;
	private float mCurrentScale = 1.0f;
	/**
	 * The last specs from onMeasure, kept so setScale can remeasure the video later; measured
	 * stays false until the first onMeasure.
	 */
	private int mWidthMeasureSpec = 0;
	private int mHeightMeasureSpec = 0;
	private boolean measured = false;
	private boolean muted = false;


	public WapoPlayer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor no children are created, which is why onMeasure also checks
		// isInEditMode.
		if (isInEditMode())
			return;

		setClipChildren(false);

		textureVideo = new TrackingTextureVideoView(context);
		textureVideo.setSurfaceTextureListener(this);

		if (android.os.Build.VERSION.SDK_INT < 24) {
			textureVideo.setBackgroundResource(R.drawable.placeholder_image);
		}
		Logger.d("addCallback VideoPlayerCallback %d", textureVideo.state);
		// Registers this view so the video view's onPause, onError and onPrepared reach
		// wapoPlayerCallback.
		textureVideo.videoPlayerCallbacks.add(this);
		addView(textureVideo);

		playerControlsView = PlayerControlsView_.build(context);
		playerControlsView.setControlsCallback(controlsCallback);
		addView(playerControlsView);

		previewImage = new ImageView(context);
		previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(previewImage);

		setBackgroundResource(0);

		// The monitor exists only when the tracker reports logging enabled; every use null-checks
		// it.
		if (WapoTrackerImpl_.getInstance_(context).isSplunkLoggingEnabled()) {
			videoMonitor = new VideoMonitorImpl();
		}
	}

	public void setVideoBackground(int backgroundResId) {
		if (android.os.Build.VERSION.SDK_INT < 24){
			textureVideo.setBackgroundResource(backgroundResId);
		}
	}

	public ImageView getPreviewImageView() {
		return previewImage;
	}

	public ViewGroup getUiContainer() {
		return adUiContainer;
	}

	public void setCompletionCallback(final TrackingVideoView.CompleteCallback callback) {
		textureVideo.setCompleteCallback(callback);
	}

	/**
	 * If the duration is not positive, the saved position is dropped to 0; with a duration of
	 * 60000 and a saved 12000, it seeks to 12000. start() is called here only when coming from
	 * PAUSED; from any other state the state is just set to PLAYING.
	 */
	private void play() {
		Logger.i("play()");
		contentPlaying = true;
		savedContentPosition = getDuration() > 0 ? savedContentPosition : 0;
		if (savedContentPosition > 0) {
			textureVideo.seekTo(savedContentPosition);
		}
		if (state == State.PAUSED) {
			start();
		}
		state = State.PLAYING;
		if (subtitlesService != null) {
			subtitlesService.handleVideoPlaying();
		}
	}

	public final void start() {
		textureVideo.start();
		if (videoMonitor != null) {
			videoMonitor.monitor(wapoPlayerCallback, textureVideo);
		}
	}

	/**
	 * Clears contentPlaying before stopping so a later pause() does not try to pause the stopped
	 * content.
	 */
	public final void stop() {
		contentPlaying = false;
		if (videoMonitor != null) {
			videoMonitor.stop();
		}
		textureVideo.stopPlayback();
		showPlayImage();
		state = State.STOPPED;
		if (subtitlesService != null) {
			subtitlesService.handleVideoStopped();
		}
	}

	/**
	 * Always stops the monitor, but pauses only when content is playing; during an ad
	 * contentPlaying is false, so nothing else happens.
	 */
	public final void pause() {
		if (videoMonitor != null) {
			videoMonitor.stop();
		}
		if (contentPlaying) {
			Logger.i("the content is playing, so we're going to pause");
			pauseContent();
		}
	}

	/**
	 * Clearing the Uri makes resumeContent reload from this URL rather than from an earlier Uri.
	 */
	public final void playContent(final String url, final String closedCaptionsUrl) {
		savedContentUrl = url;
		savedContentUri = null;
		savedClosedCaptionsUrl = closedCaptionsUrl;
		savedContentPosition = 0;
		textureVideo.setVideoPath(url);
		setSubtitles(closedCaptionsUrl);
		play();
	}

	/**
	 * Clearing the URL leaves resumeContent to reload from this Uri, which it prefers when
	 * non-null.
	 */
	public final void playContentUri(final Uri uri, final String closedCaptionsUrl) {
		savedContentUri = uri;
		savedContentUrl = null;
		savedClosedCaptionsUrl = closedCaptionsUrl;
		savedContentPosition = 0;
		textureVideo.setVideoURI(uri);
		setSubtitles(closedCaptionsUrl);
		play();
	}


	/**
	 * The position is read before pausing so that play() can seek back to it later.
	 */
	public final void pauseContent() {
		if (videoMonitor != null) {
			videoMonitor.stop();
		}
		contentPlaying = false;
		savedContentPosition = textureVideo.getCurrentPosition();
		textureVideo.pause();
		showPlayImage();
		state = State.PAUSED;
	}

	/**
	 * Outside PAUSED, for example after stop() or an ad, the source is reloaded from the saved Uri
	 * or URL and subtitles are requested again; play() then seeks to the saved position only if
	 * the duration is positive.
	 */
	public final void resumeContent() {
		Logger.i("the current state: %s", state);
		if (state != State.PAUSED) {
			if (savedContentUri != null) {
				textureVideo.setVideoURI(savedContentUri);
			} else {
				textureVideo.setVideoPath(savedContentUrl);
			}
			setSubtitles(savedClosedCaptionsUrl);
		}
		play();
		showPauseImage();
	}

	@Override
	public final void onPause() {
		wapoPlayerCallback.onPause();
	}

	@Override
	public final void onError() {
		wapoPlayerCallback.onError();
	}

	@Override
	public final void onPrepared(final MediaPlayer mp) {
		wapoPlayerCallback.onPrepared(mp);
	}

	public final void hideAdContainer() {
		if (adUiContainer != null) {
			adUiContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * bringToFront puts the preview above the video and controls, which were added earlier.
	 */
	public final void showPreviewImage() {
		if (previewImage != null) {
			previewImage.setVisibility(View.VISIBLE);
			previewImage.bringToFront();
		}
	}

	public final void hidePreviewImage() {
		if (previewImage != null) {
			previewImage.setVisibility(View.GONE);
		}
	}

	public void setTitleText(final String title) {
		if (playerControlsView != null) {
			playerControlsView.setTitleText(title);
		}
	}

	public final boolean hasSubtitles() {
		if (playerControlsView != null) {
			return playerControlsView.hasSubtitles();
		}
		return false;
	}

	public final boolean shouldShowSubtitles() {
		if (playerControlsView != null) {
			return playerControlsView.shouldShowSubtitles();
		}
		return false;
	}

	public final void showPlayImage() {
		playerControlsView.setPauseButtonImage(R.drawable.mp_media_play);
	}

	public final void showPauseImage() {
		playerControlsView.setPauseButtonImage(R.drawable.mp_media_pause);
	}

	public void setWapoPlayerCallback(final WapoPlayerCallback wapoPlayerCallback) {
		this.wapoPlayerCallback = wapoPlayerCallback;
	}

	public int getMuteResource() {
		return playerControlsView.getMuteResource();
	}

	public final boolean isAdPlaying() {
		return state == State.AD_PLAYING;
	}

	public final boolean isAdPaused() {
		return state == State.AD_PAUSED;
	}

	public final boolean isContentStopped() {
		return state == State.STOPPED;
	}

	public final boolean isContentPaused() {
		return state == State.PAUSED;
	}

	public final boolean isPlaying() {
		return state == State.AD_PLAYING || state == State.PLAYING;
	}

	public double getPlayheadTime() {
		return textureVideo.getCurrentPosition();
	}

	public int getDuration() {
		return textureVideo.getDuration();
	}

	public State getState() {
		return state;
	}

	/**
	 * Unmuting sets volume 100 and ignores any exception from that call; muting goes through
	 * mute(). In both branches the flag is flipped whether or not textureVideo exists.
	 */
	public final void muteToggle() {
		if (muted) {
			if (textureVideo != null) {
				Logger.d("unMute %d", textureVideo.state);
				try {
					textureVideo.setVolume(100);
				} catch (Exception e) {
				}
				muted = false;
				playerControlsView.showMuteOffImage();
			}
			muted = false;
		} else {
			mute();
			muted = true;
		}
	}

	public final void mute() {
		if (textureVideo != null) {
			textureVideo.mute();
			muted = true;
			playerControlsView.showMuteOnImage();
		}
	}

	/**
	 * When the view's getState() returns 0, no seek is issued; the position is only stored, and
	 * play() applies it later if the duration is positive.
	 */
	public final void seek(final int millis) {
		if (textureVideo.getState() != 0) {
			textureVideo.seekTo(millis);
		}
		savedContentPosition = millis;
	}

	public String getSavedContentUrl() {
		return savedContentUrl;
	}

	/**
	 * Before the first onMeasure only the scale is stored. After it, the video is remeasured with
	 * the stored specs and laid out at the padding corner, without the horizontal centering that
	 * onLayout applies.
	 */
	public void setScale(final float scale) {
		if (mCurrentScale != scale) {
			mCurrentScale = scale;
			if (measured) {
				measureVideo();
				int newLeft = getPaddingLeft();
				int newTop = getPaddingTop();
				textureVideo.layout(newLeft, newTop, newLeft + textureVideo.getMeasuredWidth(), newTop + textureVideo.getMeasuredHeight());
			}
		}
	}

	/**
	 * The player's own size comes from the preview or ad container, whichever was measured last,
	 * widened to at least the controls' size; the video's scaled size never feeds into it.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// No children exist in the layout editor, so the default measurement is used there.
		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;

		measured = true;

		int width = 0;
		int height = 0;

		if (previewImage.getVisibility() == View.VISIBLE) {
			previewImage.measure(widthMeasureSpec, heightMeasureSpec);
			height = previewImage.getMeasuredHeight();
			width = previewImage.getMeasuredWidth();
		}

		// When both are visible, the ad container's size replaces the preview's.
		if (adUiContainer != null && adUiContainer.getVisibility() == View.VISIBLE) {
			adUiContainer.measure(widthMeasureSpec, heightMeasureSpec);
			height = adUiContainer.getMeasuredHeight();
			width = adUiContainer.getMeasuredWidth();
		}

		if (playerControlsView != null) {
			playerControlsView.measure(widthMeasureSpec, heightMeasureSpec);
		}

		measureVideo();

		height = Math.max(height, playerControlsView.getMeasuredHeight());
		width = Math.max(width, playerControlsView.getMeasuredWidth());

		setMeasuredDimension(width, height);
	}

	/**
	 * Scales both spec sizes and keeps their modes: a width of 1080 and a height of 608 at scale
	 * 1.5 become 1620 and 912.
	 */
	private void measureVideo() {
		final int widthMode = MeasureSpec.getMode(mWidthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(mWidthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(mHeightMeasureSpec);
		final int heightSize = (int) Math.ceil(MeasureSpec.getSize(mHeightMeasureSpec) * mCurrentScale);

		textureVideo.measure(MeasureSpec.makeMeasureSpec((int) Math.ceil(widthSize * mCurrentScale), widthMode),
				MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		int newTop = getPaddingTop();
		int newLeft = getPaddingLeft();

		if (previewImage != null) {
			previewImage.layout(newLeft, newTop, newLeft + previewImage.getMeasuredWidth(), newTop + previewImage.getMeasuredHeight());
		}

		if (adUiContainer != null) {
			adUiContainer.layout(newLeft, newTop, newLeft + adUiContainer.getMeasuredWidth(), newTop + adUiContainer.getMeasuredHeight());
		}

		if (textureVideo != null) {
			// center the video horizontally when the controls are wider
			int videoLeft = newLeft;
			if (playerControlsView != null) {
				final int parentWidth = playerControlsView.getMeasuredWidth();
				if (parentWidth > textureVideo.getMeasuredWidth()) {
					videoLeft = (parentWidth - textureVideo.getMeasuredWidth()) / 2 + newLeft;
				}
			}
			textureVideo.layout(videoLeft, newTop, videoLeft + textureVideo.getMeasuredWidth(), newTop + textureVideo.getMeasuredHeight());
		}

		if (playerControlsView != null) {
			playerControlsView.layout(newLeft, newTop, newLeft + playerControlsView.getMeasuredWidth(), newTop + playerControlsView.getMeasuredHeight());
		}
	}

	/**
	 * Scrubber bar listener that seeks media playback.
	 */
	final class ScrubberBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Holds the last user-driven progress value, starting at 0; onStopTrackingTouch seeks with
		 * whatever value is stored here.
		 */
		private int progressChanged = 0;

		private ScrubberBarChangeListener() {
		}

		@Override
		public final void onStartTrackingTouch(final SeekBar seekBar) {
			if (wapoPlayerCallback != null) {
				wapoPlayerCallback.onStartTrackingSeekBar();
			}
		}

		@Override
		public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (!fromUser) return;
			progressChanged = progress;
			long duration = getDuration();
			// The product is computed in long before dividing: a duration of 200000 ms and
			// progress 250 give 50000 ms.
			int position = (int) (duration * progressChanged / 1000L);
			playerControlsView.setTimeViews((int) duration, position);
		}

		/**
		 * Applies the seek only when the drag ends, then refreshes the time labels and notifies
		 * the callback.
		 */
		@Override
		public final void onStopTrackingTouch(final SeekBar seekBar) {
			long duration = getDuration();
			long position = (duration * progressChanged / 1000L);
			seek((int) position);
			playerControlsView.setTimeViews((int) duration, (int) position);

			if (wapoPlayerCallback != null) {
				wapoPlayerCallback.onStopTrackingSeekBar();
			}
		}
	}

	/**
	 * Mute is handled inside the player; every other button is forwarded only when a callback is
	 * set.
	 */
	final class PlayerControlsCallback implements PlayerControlsView.ControlsCallback {
		private PlayerControlsCallback() {
		}

		@Override
		public final void onShareButtonClicked() {
			if (wapoPlayerCallback != null) {
				wapoPlayerCallback.onShareButtonClicked();
			}
		}

		@Override
		public final void onRotateButtonClicked() {
			if (wapoPlayerCallback != null) {
				wapoPlayerCallback.onRotateButtonClicked();
			}
		}

		@Override
		public final void onMuteButtonClicked() {
			muteToggle();
		}

		@Override
		public final void onPauseButtonClicked() {
			if (wapoPlayerCallback != null) {
				wapoPlayerCallback.onPauseButtonClicked();
			}
		}

		@Override
		public final void onPIPButtonClicked() {
			if (wapoPlayerCallback != null) {
				wapoPlayerCallback.onPIPButtonClicked();
			}
		}

	}

	/**
	 * A null URL disables captions in the controls. A non-null URL starts a fetch only if no
	 * service exists yet, and subtitlesService is never cleared, so later URLs start no new fetch.
	 * Results come back through setSubtitlesText or handleSubtitleFetchError.
	 */
	private void setSubtitles(final String closedCaptions) {
		if (closedCaptions != null) {
			if (subtitlesService == null) {
				subtitlesService = new GetSubtitlesTask();
				subtitlesService.getSubtitles(closedCaptions, this);
			}
		} else if (playerControlsView != null) {
			playerControlsView.disableSubtitles();
		}
	}

	public SubtitlesService getSubtitlesService() {
		return subtitlesService;
	}

	public VideoMonitor getVideoMonitor() {
		return videoMonitor;
	}

	/**
	 * Shows the ad container on top and clears contentPlaying, so pause() will not pause content
	 * during the ad; start() is not called on the video view here.
	 */
	@Override
	public void playAd() {
		adUiContainer.setVisibility(View.VISIBLE);
		adUiContainer.bringToFront();
		contentPlaying = false;
		state = State.AD_PLAYING;
		Logger.i("calling play ad");
	}

	/**
	 * Stops playback and moves to AD_STOPPED only from AD_PLAYING; a paused ad is only hidden.
	 */
	@Override
	public void stopAd() {
		if (adUiContainer != null) {
			adUiContainer.setVisibility(View.INVISIBLE);
		}
		if (isAdPlaying()) {
			textureVideo.stopPlayback();
			state = State.AD_STOPPED;
		}
		Logger.i("calling stop ad");
	}

	/**
	 * Replaces the video view's source with the ad URL; an IllegalStateException is logged rather
	 * than thrown.
	 */
	@Override
	public void loadAd(final String url) {
		try {
			textureVideo.setVideoPath(url);
		}
		catch (IllegalStateException e) {
			Logger.e("exception occurred when loading the ad: ", e);
		}
	}

	/**
	 * Stores the ad position in the same field content uses, so resumeAd can seek back and the
	 * earlier content position is overwritten.
	 */
	@Override
	public void pauseAd() {
		savedContentPosition = textureVideo.getCurrentPosition();
		textureVideo.pause();
		state = State.AD_PAUSED;
	}

	/**
	 * Restores the ad container, seeks to the stored position, and starts playback, which also
	 * starts the monitor if one exists.
	 */
	@Override
	public void resumeAd() {
		adUiContainer.setVisibility(View.VISIBLE);
		adUiContainer.bringToFront();
		textureVideo.seekTo(savedContentPosition);
		state = State.AD_PLAYING;
		start();
		showPauseImage();
	}

	/**
	 * IMA callbacks are held in the video view's list, not in this class.
	 */
	@Override
	public void addCallback(final VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
		Logger.d("addCallback VideoAdPlayerCallback %d", textureVideo.state);
		textureVideo.adCallbacks.add(videoAdPlayerCallback);
	}

	@Override
	public void removeCallback(final VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
		Logger.d("removeCallback VideoAdPlayerCallback %d", textureVideo.state);
		textureVideo.adCallbacks.remove(videoAdPlayerCallback);
	}

	/**
	 * A non-positive duration means the ad is not prepared, so the IMA not-ready value is returned
	 * instead of a progress pair.
	 */
	@Override
	public VideoProgressUpdate getAdProgress() {
		int duration = textureVideo.getDuration();
		if (duration <= 0) {
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		}
		return new VideoProgressUpdate(textureVideo.getCurrentPosition(), duration);
	}

	void setAdUiContainer(final FrameLayout adUiContainer) {
		this.adUiContainer = adUiContainer;
	}

	void setPlayerControlsView(final PlayerControlsView playerControlsView) {
		this.playerControlsView = playerControlsView;
	}

	void setTrackingVideoView(final TrackingVideoView trackingVideoView) {
	}

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
		if (textureVideo != null) {
			Surface s = new Surface(surface);
			textureVideo.setSurface(s);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
		Logger.i("onSurfaceTextureSizeChanged %d %d", width, height);
		// A null argument is passed to handleAspectRatio whenever the surface size changes.
		if (textureVideo != null) {
			textureVideo.handleAspectRatio(null);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
		Logger.d("onSurfaceTextureDestroyed");
		if (textureVideo != null) {
			textureVideo.stopPlayback();
		}
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
	}

	@Override
	public void setSubtitlesText(final String text) {
		if (playerControlsView != null) {
			playerControlsView.post(new Runnable() {
				@Override
				public void run() {
					playerControlsView.setSubtitlesText(text);
				}
			});
		}
	}

	@Override
	public int getCurrentPosition() {
		if (textureVideo != null) {
			return textureVideo.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public final void handleSubtitleFetchError() {
		if (playerControlsView != null) {
			playerControlsView.post(new Runnable() {
				@Override
				public void run() {
					playerControlsView.disableSubtitles();
				}
			});
		}
	}
}
