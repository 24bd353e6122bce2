/*
 * Hosts an inline video player: it inflates a layout holding a WapoPlayer child, wires that child
 * to an ads controller, a presenter and an end-screen handler, and turns player and ad callbacks
 * into UI changes and tracking events. playVideo checks the start position and network, stops a
 * different earlier video, optionally requests ads, then posts playVideoRunnable after a short
 * delay. That runnable either hands a YouTube id to an external standalone player activity or asks
 * the presenter to play a local URI or a remote URL, then seeks and updates the controls. Delayed
 * work (starting playback, hiding controls, hiding the progress bar after a resume) goes through
 * itemsHandler, and clearRunnables cancels all of it at once. The PlayerControlConfig instance is
 * shared with the player's controls view, so its setters change what that view reads.
 */
package com.evrerel.mediaplayer.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.internal.m;
import com.google.android.youtube.player.internal.z;
import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.ads.AdsController;
import com.evrerel.mediaplayer.ads.AdsControllerImpl;
import com.evrerel.mediaplayer.ads.WapoAdsListener;
import com.evrerel.mediaplayer.handlers.PlaybackEndScreenHandler;
import com.evrerel.mediaplayer.handlers.PlaybackEndScreenHandlerImpl;
import com.evrerel.mediaplayer.image.WapoImageLoader;
import com.evrerel.mediaplayer.image.WapoImageLoaderImpl;
import com.evrerel.mediaplayer.model.PlayerControlConfig;
import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.model.VideoViewConfig;
import com.evrerel.mediaplayer.tracker.MetricsTrackingEvent;
import com.evrerel.mediaplayer.tracker.WapoEventLogger;
import com.evrerel.mediaplayer.tracker.WapoEventLogger_;
import com.evrerel.mediaplayer.util.Logger;
import com.evrerel.mediaplayer.views.presenters.WapoVideoViewPresenter;

import java.util.List;
import java.util.Map;

public class WapoVideoView extends FrameLayout implements WapoAdsListener, TrackingVideoView.CompleteCallback, WapoPlayer.WapoPlayerCallback, WapoVideoViewContract {

  private static final String TAG = "WapoVideoView";
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the view; every delayed task except the start-up poll goes here so clearRunnables can cancel
   * it.
   */
  private final Handler itemsHandler = new Handler();
  /**
   * Static, so one value is shared by every instance; onError passes it to playVideo as the
   * restart position.
   */
  public static long currentPlayHeadTime;
  public WapoPlayer videoPlayer;
  /**
   * Set once playVideoRunnable has started content; onContentResumed uses it to choose between
   * resuming the current content and starting from zero.
   */
  boolean contentStarted = false;
  public WapoPlayerListener wapoPlayerListener;
  public boolean dragging = false;
  public VideoViewConfig videoViewConfig;
  private View progressBarContainer;
  private ImageView largePlayBtn;
  private AdsController adsController;
  private WapoEventLogger wapoEventLogger;
  private WapoImageLoader wapoImageLoader;
  private PlaybackEndScreenHandler playbackEndScreenHandler;
  private PlayerControlConfig playerControlConfig = new PlayerControlConfig();
  WapoVideoViewPresenter presenter;
  private int primaryColor;
  private final Runnable pauseRunnable = new Runnable() {
    @Override
    public void run() {
      if (videoPlayer != null) {
        videoPlayer.pause();
      }
    }
  };
  private final Runnable hideControlsRunnable = new Runnable() {
    @Override
    public void run() {
      hideControls();
    }
  };
  /**
   * Runs after the delay computed by getDelayTime and reads startPosition only then, so the
   * position from the most recent playVideo call wins.
   */
  private final Runnable playVideoRunnable = new Runnable() {
    @Override
    public void run() {
      final long tempTime = startPosition;
      Logger.i("begin to play the video content");
      hideControls();

      // YouTube videos are played by an external activity, so this branch always returns and the
      // seek, tracking and button updates below apply only to URI and URL playback.
      if (presenter.isYoutubeVideo()) {
        final int millis = (int) tempTime;
        final Activity activity = getActivity();
        // With no Activity in the context chain, nothing is launched and no dialog is shown.
        if (activity != null) {
          String youtubeApiKey = videoViewConfig.youtubeApiKey;
          String youtubeId = presenter.currentVideo.youtubeId;
          if (youtubeId == null) {
            throw new NullPointerException("The videoId cannot be null");
          }
          if (youtubeApiKey == null) {
            throw new NullPointerException("The developerKey cannot be null");
          }

          // Launch the standalone YouTube player in lightbox mode
          Intent intent = new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START").putExtra("video_id", youtubeId);
          intent.putExtra("app_package", activity.getPackageName()).putExtra("app_version", z.d(activity))
              .putExtra("client_library_version", z.a());
          intent.putExtra("developer_key", youtubeApiKey).putExtra("autoplay", true).putExtra("lightbox_mode", true)
              .putExtra("start_time_millis", millis)
              .putExtra("window_has_status_bar", (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

          // Asks the package manager whether any installed activity handles the standalone-player
          // action; if one does, it is started with request code 1 and the method ends.
          List<ResolveInfo> resolvedActivities = getContext().getPackageManager().queryIntentActivities(intent, 0);
          if (resolvedActivities != null && !resolvedActivities.isEmpty()) {
            activity.startActivityForResult(intent, 1);
            return;
          }

          // No YouTube app can handle the intent, show the error dialog
          YouTubeInitializationResult result = YouTubeInitializationResult.SERVICE_MISSING;
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
          Intent resolutionIntent;
          switch (result) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
              resolutionIntent = z.b(z.a(activity));
              break;
            case SERVICE_DISABLED:
              resolutionIntent = z.a(z.a(activity));
              break;
            default:
              resolutionIntent = null;
              break;
          }
          YouTubeInitializationResult.a buttonListener = new YouTubeInitializationResult.a(activity, resolutionIntent, 2);
          m dialogStrings = new m(activity);
          AlertDialog.Builder messageBuilder;
          String buttonText;
          switch (result) {
            case SERVICE_MISSING:
              messageBuilder = dialogBuilder.setTitle(dialogStrings.b).setMessage(dialogStrings.c);
              buttonText = dialogStrings.d;
              break;
            case SERVICE_DISABLED:
              messageBuilder = dialogBuilder.setTitle(dialogStrings.e).setMessage(dialogStrings.f);
              buttonText = dialogStrings.g;
              break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
              messageBuilder = dialogBuilder.setTitle(dialogStrings.h).setMessage(dialogStrings.i);
              buttonText = dialogStrings.j;
              break;
            default:
              throw new IllegalArgumentException("Unexpected errorReason: " + result.name());
          }
          // The dialog is built from the strings chosen above and shown on the Activity.
          messageBuilder.setPositiveButton(buttonText, buttonListener).create().show();
        }
        return;
      }

      int sdkVersion = Build.VERSION.SDK_INT;
      // A local URI takes priority; a remote URL is played only when the listener reports a
      // network, so with no URI and no network nothing is started, yet the tracking and seek below
      // still run.
      if (presenter.currentVideoUri != null) {
        presenter.wapoVideoViewContract.playContentUri(presenter.currentVideoUri, presenter.closedCaptionUrl);
      } else if (presenter.wapoVideoViewContract.hasNetwork()) {
        // Devices at JELLY_BEAN_MR2 or newer prefer the HLS URL when the video has one and fall
        // back to currentVideoUrl.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          presenter.wapoVideoViewContract.playContent(presenter.currentVideo.hlsUrl != null ? presenter.currentVideo.hlsUrl : presenter.currentVideoUrl,
              presenter.closedCaptionUrl);
        } else if (sdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR2) {
          // Very old devices play the stream over http
          String videoUrl = presenter.currentVideoUrl;
          // Only the leading "https" scheme is swapped; the rest of the URL is kept as is.
          presenter.wapoVideoViewContract.playContent(videoUrl.startsWith("https") ? "http" + videoUrl.substring("https".length()) : videoUrl,
              presenter.closedCaptionUrl);
        } else {
          presenter.wapoVideoViewContract.playContent(presenter.currentVideoUrl, presenter.closedCaptionUrl);
        }
      }
      presenter.wapoEventLogger.track(presenter.currentVideo, MetricsTrackingEvent.VIDEO_PLAY_CLICKED);

      // A start position of zero fails the check against 0.01, so the player seeks to its own
      // current playhead instead; a stored 5000 seeks to 5000 ms. The long is cast to int before
      // the call.
      videoPlayer.seek((int) (tempTime < .01 ? videoPlayer.getPlayheadTime() : tempTime));
      videoPlayer.showPauseImage();
      contentStarted = true;

      // hideLargePlayButton acts only once isPlaying is true, so if playback has not yet begun the
      // button stays until a later hide call.
      hideLargePlayButton();
      clearBackground();
    }
  };
  public boolean visibleInActivity = true;
  private long startPosition = 0;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public WapoVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // In the layout editor preview the constructor stops here, so no layout, player, presenter or
    // handler is set up.
    if (isInEditMode()) {
      return;
    }

    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // With attachToRoot true, inflate returns this view itself, so the click listener and the
    // lookups below all use the WapoVideoView.
    View primaryView = layoutInflater.inflate(R.layout.native_player, this, true);
    progressBarContainer = primaryView.findViewById(R.id.playerProgressBarContainer);
    largePlayBtn = (ImageView) primaryView.findViewById(R.id.large_play_btn);
    primaryColor = context.getResources().getColor(R.color.primary_color);

    setUpClickListenerForPrimaryView(primaryView);

    if (largePlayBtn != null) {
      largePlayBtn.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          pausePlay();
        }
      });
    }

    // Without attributes the control flags keep the defaults in PlayerControlConfig and
    // videoViewConfig stays unset.
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WapoVideoView);

      playerControlConfig.showCustomTimes = a.getBoolean(R.styleable.WapoVideoView_showCustomTimes, false);
      playerControlConfig.showShareButton = a.getBoolean(R.styleable.WapoVideoView_showShareButton, false);
      playerControlConfig.showRotateButton = a.getBoolean(R.styleable.WapoVideoView_showRotateButton, false);
      playerControlConfig.showClosedCaptionsButton = a.getBoolean(R.styleable.WapoVideoView_showClosedCaptionsButton, false);
      playerControlConfig.showControls = a.getBoolean(R.styleable.WapoVideoView_showControls, true);
      playerControlConfig.showTitle = a.getBoolean(R.styleable.WapoVideoView_showTitle, true);
      playerControlConfig.showMute = a.getBoolean(R.styleable.WapoVideoView_showMute, false);
      playerControlConfig.rotateIconState = a.getInt(R.styleable.WapoVideoView_rotateIconState, 0);

      // This runs inside the constructor before any setter can be called, so the config is always
      // built from XML attributes here; setUpPlayer below reads it, so this block must come first.
      if (this.videoViewConfig == null) {
        Logger.i("the video view config is null");

        boolean showLargePlayButton = a.getBoolean(R.styleable.WapoVideoView_showLargePlayButton, true);
        boolean showPreviewImage = a.getBoolean(R.styleable.WapoVideoView_showPreviewImage, false);
        boolean showAds = a.getBoolean(R.styleable.WapoVideoView_showAds, false);
        String mYoutubeApiKey = a.getString(R.styleable.WapoVideoView_youtubeApiKey);
        VideoViewConfig.Builder videoViewBuilder = new VideoViewConfig.Builder();

        videoViewBuilder.showLargePlayButton = showLargePlayButton;
        videoViewBuilder.showPreviewImage = showPreviewImage;
        videoViewBuilder.showAds = showAds;
        videoViewBuilder.youtubeApiKey = mYoutubeApiKey;

        this.videoViewConfig = videoViewBuilder.build();

      }

      // A TypedArray has to be recycled once its values have been read.
      a.recycle();

    }

    this.wapoEventLogger = WapoEventLogger_.getInstance_(context);
    this.wapoImageLoader = WapoImageLoaderImpl.getInstance(context);
    setUpPlayer(primaryView);

    // The presenter and end-screen handler are created after setUpPlayer, so nothing in
    // setUpPlayer may touch them.
    this.presenter = new WapoVideoViewPresenter(this, wapoEventLogger);
    this.playbackEndScreenHandler = new PlaybackEndScreenHandlerImpl(this);

    Logger.i("CREATING THE VIEW");
  }

  public WapoVideoView(Context context) {
    this(context, null);
  }

  public void setVideoViewConfig(VideoViewConfig videoViewConfig) {
    Logger.i("updating the video view config");
    // Player setup already ran in the constructor, so a new config does not recreate the ad
    // container or re-hide the preview image; it affects only later reads of the config and the
    // progress background below.
    this.videoViewConfig = videoViewConfig;

    // A resource id of 0 means no custom progress background, and the current one is left
    // unchanged.
    if (videoViewConfig != null && videoViewConfig.progressBackgroundResourceId != 0) {

      progressBarContainer.setBackgroundResource(videoViewConfig.progressBackgroundResourceId);
    }
  }

  public final void playVideo(final long position) {
    Logger.i("calling playVideo at this position: " + position);

    // The duration comes from the player as it is now, before any new content is loaded.
    long duration = getDuration();
    // The position is kept only when it lies inside a known duration: with a duration of 60000, a
    // position of 30000 is kept, while 75000, -5 or any position with a duration of 0 becomes 0.
    if (duration > 0 && position > -1 && position < duration) { // If the reported duration is valid
      this.startPosition = position;
    } else {
      this.startPosition = 0;
    }

    if (videoPlayer == null) {
      showVideoInErrorState();
      return;
    }

    this.contentStarted = false;
    // Any running ad is stopped before the new video is set up.
    videoPlayer.stopAd();

    // Stops the player only when it holds a different URL from the presenter's current one.
    stopPreviousVideoIfPlaying();

    // Returns without showing the error state, so the UI stays as it was.
    if (presenter.videoUrlsAreNotAvailable()) {
      Logger.e("the video urls are not available");
      return;
    }

    // A null listener skips this check; the runnable still asks hasNetwork, which returns false
    // without a listener, so a remote URL then does not start.
    if (wapoPlayerListener != null && !wapoPlayerListener.hasNetwork()) {
      Logger.e("Error in playing the native player");
      showVideoInErrorState();
      wapoPlayerListener.onNetworkUnavailable();
      return;
    }

    // Reset the number of times the video has been played
    this.presenter.numTimesPlayed = 0;

    // Remove the last video ended screen with animation to fade
    this.playbackEndScreenHandler.removeEndScreenWithAnimation();

    // Request ads unless they are skipped for this video
    if (!presenter.skipAd) {
      configureAdRequest();
    }

    // Playback begins only when this runnable runs; clearRunnables, pause or onPause before then
    // cancels it.
    itemsHandler.postDelayed(playVideoRunnable, getDelayTime());
  }

  /**
   * Walks down the ContextWrapper chain until it reaches an Activity; it returns null when the
   * chain ends without one, for example with an application context.
   */
  public Activity getActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  public void setWapoPlayerListener(WapoPlayerListener wapoPlayerListener) {
    this.wapoPlayerListener = wapoPlayerListener;
  }

  /**
   * Does nothing when controls are disabled in the config, when there is no player, or while an ad
   * is playing or paused.
   */
  public final void showControls() {

    // Check if the media controls are being drawn or not
    if (!playerControlConfig.showControls || this.videoPlayer == null || isShowingAd()) {
      return;
    }

    Logger.i("SHOW MEDIA CONTROLS");
    // stop the hide queued event
    itemsHandler.removeCallbacks(hideControlsRunnable);

    videoPlayer.playerControlsView.showPrimaryControls();
    videoPlayer.playerControlsView.showTitleText();

    if (!videoPlayer.isPlaying()) {
      videoPlayer.showPlayImage();
    } else {
      videoPlayer.showPauseImage();
    }

    // Hide controls after 10 seconds
    itemsHandler.postDelayed(hideControlsRunnable, 10000);

    playbackEndScreenHandler.startProgressBarUpdates();
  }

  public final void hideControls() {

    // Returns early when the primary controls are not showing, so the hide calls and the progress
    // update stop run only once per showing.
    boolean contentIsPlaying = videoPlayer.playerControlsView.isShowingPrimaryControls();
    if (!contentIsPlaying) {
      return; // The controls are already hidden
    }

    videoPlayer.playerControlsView.hidePrimaryControls();
    videoPlayer.playerControlsView.hideTitleText();

    // Progress bar updates run only while the controls are visible, started in showControls and
    // stopped here.
    playbackEndScreenHandler.stopProgressBarUpdates();

  }

  public final void toggleSubtitles(boolean showSubtitles) {
    if (videoPlayer != null && videoPlayer.playerControlsView != null) {
      videoPlayer.playerControlsView.toggleSubtitlesVisibility(showSubtitles);
    }
  }

  public final void showLargePlayButton() {
    if (shouldShowLargePlayButton()) {
      largePlayBtn.setVisibility(VISIBLE);
    }
  }

  /**
   * Unlike hideLargePlayButton, this leaves the button INVISIBLE rather than GONE, so it keeps its
   * layout space, and it uses the same show condition.
   */
  public final void hideLargePIPPlayButton() {
    if (shouldShowLargePlayButton()) {
      largePlayBtn.setVisibility(INVISIBLE);
    }
  }

  private boolean shouldShowLargePlayButton() {
    // The large button is shown only when the config allows it and the loading progress bar is not
    // visible, so the two never appear together.
    return largePlayBtn != null && videoViewConfig.showLargePlayButton && progressBarContainer.getVisibility() != View.VISIBLE;
  }

  public final boolean isShowingAd() {
    return videoPlayer != null && (videoPlayer.isAdPlaying() || videoPlayer.isAdPaused());
  }

  public final boolean isPaused() {
    // True for both a paused ad and paused content.
    return videoPlayer != null && (videoPlayer.state == WapoPlayer.State.AD_PAUSED || videoPlayer.state == WapoPlayer.State.PAUSED);
  }

  public final boolean isPlaying() {
    return videoPlayer != null && videoPlayer.isPlaying();
  }

  public final void pause() {
    Logger.i("calling pause()");

    if (videoPlayer == null) {
      return;
    }

    // An ad takes priority over content; when neither an ad nor content is playing, only the end
    // screen removal and the queued hide below take effect.
    if (videoPlayer.isAdPlaying()) {
      // Clearing first cancels a pending playVideoRunnable, so a pause during the start delay
      // stops the video from starting.
      clearRunnables();
      videoPlayer.pauseAd();
    } else {
      if (videoPlayer.contentPlaying) {
        clearRunnables();
        videoPlayer.pause();
      }
    }

    // Remove the end screen animation if the content hasn't finished
    playbackEndScreenHandler.removeEndScreenView();

    // Queued after clearRunnables, so this hide survives the clearing done above.
    itemsHandler.postDelayed(hideControlsRunnable, 10000);
  }

  public final void pausePlay() {

    if (videoPlayer == null) {
      return;
    }

    boolean isPlaying;
    // Chooses between three cases: playing content is paused, stopped content restarts from zero,
    // and anything else resumes. The listener receives the resulting state.
    if (videoPlayer.contentPlaying) {
      pause();
      isPlaying = false;
      progressBarContainer.setVisibility(View.GONE);
    } else if (videoPlayer.isContentStopped()) {
      playVideo(0);
      isPlaying = true;
    } else {
      resumePlay();
      isPlaying = true;

      showControls();
    }

    if (wapoPlayerListener != null) {
      wapoPlayerListener.onPlayPauseCalled(isPlaying);
    }

  }

  public final void resumePlay() {

    Logger.i("resumePlay() method called");

    if (videoPlayer == null) {
      return;
    }

    // Shown only when the presenter allows it; the delayed task at the end hides it again.
    showProgressBar();

    // A paused ad resumes before content; content that is neither ad-paused nor paused restarts
    // from zero, except for YouTube videos, where nothing is started here.
    if (videoPlayer.isAdPaused()) {
      videoPlayer.resumeAd();
    } else if (videoPlayer.isContentPaused()) {
      videoPlayer.resumeContent();
      hideControls();

      videoPlayer.hideAdContainer();
    } else if (!presenter.isYoutubeVideo()) {
      Logger.i("default, play video from beginning");
      playVideo(0);
    }

    clearBackground();
    // After 1500 ms the progress bar and large button are hidden whether or not playback has
    // begun.
    itemsHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        hideProgressBarAndLargePlayButton();
      }
    }, 1500);
  }

  public final void stopAd() {
    if (videoPlayer != null) {
      videoPlayer.stopAd();
    }
  }

  public final void stop() {

    if (videoPlayer == null) {
      return;
    }

    // Stops a running ad first, then content unless the player already reports STOPPED, and
    // finally drops the end-screen messages.
    if (isShowingAd()) {
      stopAd();
    }

    if (videoPlayer.getState() != WapoPlayer.State.STOPPED) {
      videoPlayer.stop();
    }

    playbackEndScreenHandler.removePlaybackMessages();
  }

  public final void hideProgressBarAndLargePlayButton() {
    if (progressBarContainer != null) {
      progressBarContainer.setVisibility(INVISIBLE); // Remove the loading animation
    }

    hideLargePlayButton();
  }

  public final void clearRunnables() {
    // Passing null removes every pending callback and message on itemsHandler, including
    // playVideoRunnable, the control hide and the resume timeout.
    itemsHandler.removeCallbacksAndMessages(null);
    playbackEndScreenHandler.removePlaybackMessages();
  }

  public int getPlayTime() {

    if (videoPlayer != null) {
      // The long playhead is cast to int, which only holds values up to about 24.8 days in
      // milliseconds.
      return (int) videoPlayer.getPlayheadTime();
    }

    return 0;
  }

  public long getDuration() {
    if (videoPlayer != null) {
      return videoPlayer.getDuration();
    }
    return 0;
  }

  public final void setCurrentVideo(final Video currentVideo, Video[] videoList) {

    Logger.d("setting the current video: " + currentVideo);
    // The presenter and the end-screen handler both receive the same related-video list.
    presenter.setCurrentVideo(currentVideo, videoList);
    playbackEndScreenHandler.setEndScreenVideoItems(videoList);

    if (currentVideo != null) {

      // A null title is shown as an empty string; a null video leaves the previous title on
      // screen.
      String title = currentVideo.title != null ? currentVideo.title : "";
      this.videoPlayer.setTitleText(title);
    }

  }

  public Video[] getRelatedVideos() {
    return presenter.endScreenVideoList;
  }

  public final boolean isSameVideo(String videoUrl) {
    // Compares against streamUrl, not the URLs the runnable actually plays, and is false when no
    // video is set.
    return presenter.currentVideo != null && presenter.currentVideo.streamUrl.equals(videoUrl);
  }

  public void setVisibleInActivity(boolean visibleInActivity) {
    this.visibleInActivity = visibleInActivity;
  }

  public void setScale(float scale) {
    if (videoPlayer != null) {
      videoPlayer.setScale(scale);
    }
  }

  public WapoPlayer getVideoPlayer() {
    return videoPlayer;
  }

  void setVideoPlayer(WapoPlayer wapoPlayer) {
    videoPlayer = wapoPlayer;
  }

  public AdsController getAdsController() {
    return adsController;
  }

  void setAdsController(AdsController adsController) {
    this.adsController = adsController;
  }

  @Override
  public final void onAdError() {

    // An ad error stops ad playback for the current video before the event is tracked.
    presenter.setPlayAd(false);

    wapoEventLogger.track(presenter.currentVideo, MetricsTrackingEvent.AD_ERROR);

    hideProgressBarAndLargePlayButton();
  }

  @Override
  public final void onContentResumed() {

    presenter.setPlayAd(false);

    // After ads, content that already started resumes in place, and otherwise playback starts from
    // zero, which posts playVideoRunnable again.
    if (contentStarted && videoPlayer != null) {
      videoPlayer.resumeContent();
    } else {
      playVideo(0);
    }

    // Subtitles hidden in onPlaybackStarted for the ad are shown again here.
    toggleSubtitles(true);
  }

  @Override
  public final void onPlaybackResumed() {
    hideProgressBarAndLargePlayButton();
  }

  @Override
  public final void onPlaybackMidpointReached() {
    // The lookup by R.id.skipButton means the button is added only once per UI container, however
    // often the midpoint callback fires.
    if (videoPlayer != null && videoPlayer.getUiContainer() != null && videoPlayer.getUiContainer().findViewById(R.id.skipButton) == null) {

      Button skipAdButton = new Button(getContext());
      skipAdButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          adsController.skipAds();
        }
      });
      skipAdButton.setId(R.id.skipButton);
      skipAdButton.setText(getResources().getString(R.string.skip_ad));
      skipAdButton.setTextColor(getResources().getColor(R.color.white));
      skipAdButton.setBackgroundColor(getResources().getColor(R.color.semi_transparent));
      skipAdButton.setContentDescription(getResources().getString(R.string.skip_ad_button));

      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
      params.rightMargin = getResources().getDimensionPixelSize(R.dimen.skip_button_margin_right);
      params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ads_mute_button_margin_bottom);

      videoPlayer.getUiContainer().addView(skipAdButton, params);
    }
  }

  @Override
  public final void onPlaybackCompleted() {
    if (presenter != null) {
      presenter.setPlayAd(false);
    }

    // wapoPlayerListener is optional here and in onPlaybackStarted, so it is checked before use.
    wapoEventLogger.track(presenter.currentVideo, MetricsTrackingEvent.AD_COMPLETED);
    if (wapoPlayerListener != null) {
      wapoPlayerListener.adPlayCompleted();
    }
  }

  @Override
  public final void onPlaybackStarted() {
    hideLargePlayButton();

    // Places the ad mute toggle at the bottom right of the UI container, using the same bottom
    // margin as the skip button.
    if (videoPlayer != null && getResources() != null) {

      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
      params.rightMargin = getResources().getDimensionPixelSize(R.dimen.ads_mute_button_margin_right);
      params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ads_mute_button_margin_bottom);

      videoPlayer.getUiContainer().addView(getAdsMuteControl(), params);
    }

    // When the view is not visible in its Activity, the ad is paused at once; otherwise the UI
    // switches to ad mode: no progress bar, button, controls or subtitles.
    if (!visibleInActivity && videoPlayer != null) {
      videoPlayer.pauseAd();
    } else {
      hideProgressBarAndLargePlayButton();
      hideControls();

      toggleSubtitles(false);

      wapoEventLogger.track(presenter.currentVideo, MetricsTrackingEvent.AD_STARTED);
      if (wapoPlayerListener != null) {
        wapoPlayerListener.adPlayStarted();
      }
    }
  }

  @Override
  public final boolean canSkipAd() {
    // True only when the presenter marks the ad as skipped for this video.
    return presenter != null && presenter.skipAd;
  }

  @Override
  public final void onPrepared(final MediaPlayer mp) {

    // The prepared content starts only while the view is visible, not paused and not stopped;
    // otherwise the player is left prepared but idle.
    if (visibleInActivity && !isPaused() && !videoPlayer.isContentStopped()) {

      if (presenter.currentVideo.isAutoMute) {
        videoPlayer.mute();
      }

      videoPlayer.start();

      // Hiding is deferred to a poll because the player may not yet report playback right after
      // start.
      hideProgressAfterStartPlaying(mp);

      clearBackground();

      videoPlayer.playerControlsView.resetTimeline();
      // The timeline is reset to position 0 against the full duration before any seek moves it.
      videoPlayer.playerControlsView.setTimeViews(videoPlayer.getDuration(), 0);
      mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
        // A seek shows the loading state, so the progress bar and button are hidden again when the
        // seek completes.
        @Override
        public void onSeekComplete(MediaPlayer mp) {
          hideProgressBarAndLargePlayButton();
        }
      });
      playbackEndScreenHandler.startTrackingPlayTime();
      if (videoPlayer.videoMonitor != null) {
        videoPlayer.videoMonitor.monitor(videoPlayer.wapoPlayerCallback, videoPlayer.textureVideo);
      }

      // VIDEO_STARTED is tracked here only when there is no ad to play, the player reports playing
      // and the video does not loop.
      if (presenter.skipAd && videoPlayer.isPlaying() && !presenter.isLoopingVideo()) {
        wapoEventLogger.track(presenter.currentVideo, MetricsTrackingEvent.VIDEO_STARTED);
      }

      if (wapoPlayerListener != null) {
        wapoPlayerListener.videoPlayStarted();
      }
    }
  }

  /**
   * Polls the media player until it is actually playing and then hides the progress bar.
   */
  private void hideProgressAfterStartPlaying(final MediaPlayer mp) {
    // Checks every 16 ms, about one frame at 60 Hz, and reposts itself until the player is playing
    // past position 0. It posts on the main-looper handler, so clearRunnables does not stop it,
    // and an IllegalStateException from the player ends the polling.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          if (mp.isPlaying() && mp.getCurrentPosition() > 0) {
            hideProgressBarAndLargePlayButton();
          } else {
            hideProgressAfterStartPlaying(mp);
          }
        } catch (IllegalStateException e) {
          Log.e(TAG, "Media player error", e);
        }
      }
    }, 16);
  }

  @Override
  public final void onStartTrackingSeekBar() {
    // While the seek bar is held, progress updates stop so they do not move the thumb under the
    // finger.
    dragging = true;
    playbackEndScreenHandler.stopProgressBarUpdates();
  }

  @Override
  public final void onStopTrackingSeekBar() {
    dragging = false;

    // queue the call to hide the controls
    itemsHandler.postDelayed(hideControlsRunnable, 10000);
    playbackEndScreenHandler.startProgressBarUpdates();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent intercept) {
    // On ACTION_DOWN the parent chain is told not to intercept this gesture, so a scrolling parent
    // does not take the touch from the player; every other action lifts that request.
    super.requestDisallowInterceptTouchEvent(intercept.getAction() == MotionEvent.ACTION_DOWN);
    return super.onInterceptTouchEvent(intercept);
  }

  @Override
  public final void onShareButtonClicked() {
    if (wapoPlayerListener != null) {
      wapoPlayerListener.onShareButtonClicked();
    }
  }

  @Override
  public final void onRotateButtonClicked() {
    if (wapoPlayerListener != null) {
      wapoPlayerListener.onRotateButtonClicked();
    }
  }

  @Override
  public final void onPauseButtonClicked() {
    pausePlay();
  }

  @Override
  public final void onPIPButtonClicked() {
    // PiP is reported disabled below Android O, so on those devices this always opens the settings
    // dialog instead of telling the listener.
    if (!isPIPEnabled()) {
      openPIPSettings();
    } else if (wapoPlayerListener != null) {
      wapoPlayerListener.onPIPButtonClicked();
    }
  }

  public boolean getPIPEnabledStatus() {
    return isPIPEnabled();
  }

  private void openPIPSettings() {
    // Confirming opens this app's system details screen, where the user can allow
    // picture-in-picture; cancel just closes the dialog.
    new AlertDialog.Builder(this.getContext()).setTitle("Picture-in-Picture functionality is disabled")
        .setMessage("Would you like to enable Picture-in-Picture?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
            getContext().startActivity(intent);
          }
        }).setNegativeButton(android.R.string.cancel, null).setCancelable(true).setIcon(android.R.drawable.ic_dialog_info).show();
  }

  private boolean isPIPEnabled() {
    // On Android O and later, reads the PiP app op for this app's uid and package and reports
    // enabled only for MODE_ALLOWED.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
      int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), getActivity().getPackageName());
      return mode == AppOpsManager.MODE_ALLOWED;
    }
    return false;
  }

  public final void showBackground() {

    if (this.videoPlayer == null) {
      return;
    }

    // The preview image and large button appear only when both the config allows a preview and the
    // presenter has a preview URL; the background resource is set either way.
    if (this.videoViewConfig.showPreviewImage && presenter.hasPreviewImageUrl()) {
      videoPlayer.showPreviewImage();
      showLargePlayButton();
    }
    videoPlayer.setVideoBackground(videoViewConfig.backgroundResourceId);
  }

  @Override
  public final void onComplete() {

    boolean playVideo = true;

    // A loop count of -1 repeats forever and never increments numTimesPlayed. Otherwise the old
    // count is compared before incrementing: with numTimesToLoop 2, the first two completions
    // replay (counts 0 and 1) and the third stops (count 2), so the content plays three times.
    // playVideo resets the count to 0.
    if (presenter.numTimesToLoop != -1 && presenter.numTimesPlayed++ >= presenter.numTimesToLoop) {
      playVideo = false;
    }

    // Finishing content: the player is stopped, completion is tracked unless the video loops, and
    // either the end screen or the large play button is shown.
    if (videoPlayer.contentPlaying && !playVideo) {

      hideControls();

      stop();

      if (!presenter.isLoopingVideo()) {
        wapoEventLogger.track(presenter.currentVideo, MetricsTrackingEvent.VIDEO_COMPLETED);
      }

      showBackground();

      boolean hasEndScreenItems = presenter.hasEndScreenItems();

      // With related videos the end screen is shown instead of the large play button.
      if (hasEndScreenItems) {
        playbackEndScreenHandler.showEndScreen();
      } else {
        showLargePlayButton();
      }

      if (wapoPlayerListener != null) {
        wapoPlayerListener.videoPlayCompleted(hasEndScreenItems);
      }
      playbackEndScreenHandler.startTrackingPlayTime();

    } else if (!videoPlayer.isAdPlaying() && playVideo) {

      // Loop: play the video again from the beginning
      if (videoPlayer.textureVideo.getState() != 0) {
        videoPlayer.stop();
      }

      // A saved URL takes priority over a saved URI; with neither, the replay fails with an
      // exception.
      if (!TextUtils.isEmpty(videoPlayer.savedContentUrl)) {
        videoPlayer.playContent(videoPlayer.savedContentUrl, videoPlayer.savedClosedCaptionsUrl);
      } else if (videoPlayer.savedContentUri != null) {
        videoPlayer.playContentUri(videoPlayer.savedContentUri, videoPlayer.savedClosedCaptionsUrl);
      } else {
        throw new IllegalStateException("Video file path is required");
      }
    }
  }

  @Override
  public final void onError() {
    Logger.e("there was an error with the playback");
    // Any ad playback and the ad container are cleared before a retry.
    if (adsController != null) adsController.stop();
    if (videoPlayer != null) videoPlayer.hideAdContainer();
    // Up to two restarts are tried from currentPlayHeadTime: counts 0 and 1 retry, and at 2 the
    // count resets, playback stops and the listener is told of the error.
    if (presenter.numTimesAttemptedRestart < 2 && presenter.currentVideo != null) {
      presenter.numTimesAttemptedRestart++;

      playVideo(currentPlayHeadTime);
    } else {
      presenter.numTimesAttemptedRestart = 0;

      stop();
      hideProgressBarAndLargePlayButton();

      // Controls stay visible after a failed playback so the user can try again.
      showControls();

      if (wapoPlayerListener != null) {
        wapoPlayerListener.playerErrorOccurred();
      }
    }

  }

  @Override
  public final void onPause() {
    Logger.i("CALLED ON PAUSE-----------------------");

    if (videoPlayer != null) {
      if (videoPlayer.contentPlaying) {
        videoPlayer.pauseContent();
      }

      showLargePlayButton();
    }

    // Cancelling the pending runnables means a video still in its start delay does not begin after
    // the pause.
    clearRunnables();
  }

  @Override
  public final void videoPercentageWatched(final float percentageWatched) {
    // Download the end screen thumbnails
    if (percentageWatched >= 49 && !this.presenter.initiatedEndScreenThumbnailDownload && this.presenter.hasEndScreenItems()) {
      playbackEndScreenHandler.downloadEndScreenThumbs();
      presenter.initiatedEndScreenThumbnailDownload = true;
    }

    if (this.wapoPlayerListener != null) {
      this.wapoPlayerListener.videoPercentageWatched(percentageWatched);
    }

    // Milestone tracking is skipped for looping videos and for a reported 0 percent.
    if (presenter.currentVideo != null && percentageWatched > 0 && !presenter.isLoopingVideo()) {
      // Track each percentage milestone only once
      if (wapoEventLogger.wapoTracker.isSplunkLoggingEnabled()) {
        // The percentage is truncated and floorEntry takes the highest milestone at or below it,
        // so 52.7 becomes 52 and matches the largest key not above 52. Removing the entry keeps
        // that milestone from being tracked again, and since the map is static the removal applies
        // to every instance.
        Map.Entry<Integer, WapoEventLogger.TrackPercentage> entry = WapoEventLogger.VIDEO_TRACKING_MAP.floorEntry((int) percentageWatched);
        if (entry != null) {
          wapoEventLogger.track(presenter.currentVideo, entry.getValue().event);
          WapoEventLogger.VIDEO_TRACKING_MAP.remove(entry.getKey());
        }
      }
    }

  }

  public String getCurrentPreviewImageUrl() {
    return presenter.currentPreviewImageUrl;
  }

  public void setCurrentPreviewImageUrl(String currentPreviewImageUrl) {
    Logger.i("setting the preview image url to: %s", currentPreviewImageUrl);

    // The URL is stored even when no preview image view exists or previews are disabled; only the
    // loading is skipped then.
    this.presenter.currentPreviewImageUrl = currentPreviewImageUrl;

    if (videoPlayer.getPreviewImageView() != null && videoViewConfig.showPreviewImage) {
      this.wapoImageLoader.loadImage(currentPreviewImageUrl, videoPlayer.getPreviewImageView());
    }

  }

  public void setUseProgressBarForDwnloaded(boolean useProgressBarForDwnloaded) {
    this.presenter.useProgressBarForDwnloaded = useProgressBarForDwnloaded;
  }

  public void setShowRotateButton(boolean showRotateButton) {
    // The rotate, share and mute setters reconfigure their button at once, while the other flag
    // setters only update the shared config object.
    playerControlConfig.showRotateButton = showRotateButton;
    videoPlayer.playerControlsView.configureRotateButton();
  }

  public void setShowShareButton(boolean showShareButton) {
    playerControlConfig.showShareButton = showShareButton;
    videoPlayer.playerControlsView.configureShareButton();
  }

  public void setShowClosedCaptionsButton(boolean showClosedCaptionsButton) {
    playerControlConfig.showClosedCaptionsButton = showClosedCaptionsButton;
  }

  public void setShowCustomTimes(boolean showCustomTimes) {
    playerControlConfig.showCustomTimes = showCustomTimes;
  }

  public void setShowControls(boolean showControls) {
    playerControlConfig.showControls = showControls;
  }

  public void setShowMute(boolean showMute) {
    playerControlConfig.showMute = showMute;
    videoPlayer.playerControlsView.configureMuteButton();
  }

  public void setShowTitle(boolean showTitle) {
    playerControlConfig.showTitle = showTitle;
  }

  public int getRotateIconState() {
    return playerControlConfig.rotateIconState;
  }

  public void setRotateIconState(int rotateIconState) {
    playerControlConfig.rotateIconState = rotateIconState;
    videoPlayer.playerControlsView.configureRotateButton();
  }

  public int getNumTimesToLoop() {
    return this.presenter.numTimesToLoop;
  }

  public void setNumTimesToLoop(int numTimesToLoop) {
    this.presenter.numTimesToLoop = numTimesToLoop;
  }

  public int getBackgroundResourceId() {
    return this.videoViewConfig.backgroundResourceId;
  }

  public String getAdTagUrl() {
    return this.adsController.getAdTagUrl();
  }

  public void setAdTagUrl(String adTagUrl) {
    this.adsController.setAdTagUrl(adTagUrl);
  }

  public void setPlayAd(boolean playAd) {
    this.presenter.setPlayAd(playAd);
  }

  public Video getCurrentVideo() {
    return presenter.currentVideo;
  }

  @Override
  public final void playContentUri(Uri videoUri, String closedCaptionUrl) {
    if (videoPlayer != null) {
      this.videoPlayer.playContentUri(videoUri, closedCaptionUrl);
    }
  }

  @Override
  public final void playContent(String contentUrl, String closedCaptionUrl) {
    if (videoPlayer != null) {
      this.videoPlayer.playContent(contentUrl, closedCaptionUrl);
    }
  }

  @Override
  public final boolean hasNetwork() {
    // Without a listener the view reports no network, so remote streams are not played.
    return this.wapoPlayerListener != null && this.wapoPlayerListener.hasNetwork();
  }

  @Override
  public final boolean hasAdsAvailable() {
    return this.adsController.isAvailable();
  }

  /**
   * Default start delay is 200 ms and 400 ms when ads will be requested. A local URI whose
   * fileSize exceeds actualFileSize gets 1500 ms, which overrides both.
   */
  private long getDelayTime() {

    long delayTime = 200;
    if (this.presenter.shouldRequestAds()) {
      delayTime = 400;
    }

    if (presenter.currentVideo != null && presenter.currentVideoUri != null && presenter.currentVideo.fileSize > presenter.currentVideo.actualFileSize) {
      delayTime = 1500;
    }

    return delayTime;
  }

  private void configureAdRequest() {

    // When no ads are requested, the ad container is hidden so it does not cover the content.
    if (presenter.shouldRequestAds()) {

      Logger.i("requesting ads");

      this.adsController.requestAds();

    } else {

      if (videoPlayer != null) {
        this.videoPlayer.hideAdContainer();
      }

    }

  }

  private void setUpClickListenerForPrimaryView(View primaryView) {
    primaryView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.i("CLICKED the view");

        // Avoid showing the media controls while an ad is playing
        if (!isShowingAd()) {
          showControls();
        }
      }
    });
  }

  private void showVideoPlayerError() {
    Logger.e("an error occurred playing a video");
    if (videoPlayer != null) {
      // The configured background is shown in place of the video when playback fails.
      videoPlayer.setVideoBackground(videoViewConfig.backgroundResourceId);
    }

    if (wapoPlayerListener != null) {
      wapoPlayerListener.playerErrorOccurred();
    }
  }

  private void showProgressBar() {
    if (shouldShowProgressBar()) {
      progressBarContainer.setVisibility(VISIBLE);
      progressBarContainer.bringToFront();
      // The progress bar and a visible large button are not shown together, although
      // hideLargePlayButton still only acts while the player reports playing.
      if (largePlayBtn.getVisibility() == VISIBLE) {
        hideLargePlayButton();
      }
    }
  }

  private boolean shouldShowProgressBar() {
    return progressBarContainer != null && presenter.shouldShowProgressBar();
  }

  private void showVideoInErrorState() {
    hideProgressBarAndLargePlayButton();
    showVideoPlayerError();
  }

  private void stopPreviousVideoIfPlaying() {

    // A player already holding the presenter's current URL keeps its state and pending tasks, so
    // replaying the same video does not stop it first.
    if (!presenter.equalsCurrentVideoUrl(this.videoPlayer.getSavedContentUrl())) {

      if (videoPlayer.getState() != WapoPlayer.State.STOPPED) {
        this.videoPlayer.stop();
      }

      clearRunnables();
    }
  }

  private void setUpPlayer(View primaryView) {

    Logger.d("setting up the player");

    // The player comes from the inflated layout and is wired only once; without a player view, no
    // callbacks, ad container or ads controller are created.
    if (this.videoPlayer == null && primaryView.findViewById(R.id.videoPlayer) != null) {
      this.videoPlayer = (WapoPlayer) primaryView.findViewById(R.id.videoPlayer);
      this.videoPlayer.setCompletionCallback(this);
      this.videoPlayer.setWapoPlayerCallback(this);
      this.videoPlayer.setVideoBackground(videoViewConfig.backgroundResourceId);

      // Create the container the ads are rendered in
      if (videoViewConfig.showAds && videoPlayer.adUiContainer == null) {
        videoPlayer.adUiContainer = new FrameLayout(videoPlayer.getContext());
        videoPlayer.adUiContainer.setBackgroundResource(0);
        videoPlayer.addView(videoPlayer.adUiContainer);
        Logger.i("creating the ad container");
      }

      if (!videoViewConfig.showPreviewImage) {
        videoPlayer.hidePreviewImage();
      }

      if (videoPlayer.playerControlsView != null) {
        videoPlayer.playerControlsView.setControlConfig(playerControlConfig);
        videoPlayer.playerControlsView.configurePlayerControls();
        // The controls view receives the shared config before it configures its buttons and
        // timeline, so these calls read the attribute values.
        videoPlayer.playerControlsView.configureTimeline(videoPlayer.seekListener, videoPlayer.getDuration());
      }

    }

    if (this.videoPlayer != null) {
      // setting the color of the filter of the progress bar
      if (progressBarContainer != null) {
        View progressBar = progressBarContainer.findViewById(R.id.playerProgressBar); // Format loading icons

        // The indeterminate spinner is tinted with the app's primary color.
        if (progressBar != null) {
          ((ProgressBar) progressBar).getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        }
      }

      hideProgressBarAndLargePlayButton();

      // The ads controller exists only when a player was found, so methods using adsController
      // depend on that.
      adsController = new AdsControllerImpl(this.videoPlayer, this);
    }

  }

  public final void hideLargePlayButton() {

    if (shouldHideLargePlayButton()) {
      largePlayBtn.setVisibility(View.GONE);
    }

  }

  private boolean shouldHideLargePlayButton() {
    // Hides only while the player reports playing, so calls before playback starts leave the
    // button visible.
    return videoViewConfig.showLargePlayButton && largePlayBtn.getVisibility() == View.VISIBLE && isPlaying();
  }

  public final void clearBackground() {

    Logger.i("HIDE THE BACKGROUND");

    if (videoPlayer == null) {
      return;
    }

    if (videoViewConfig.showPreviewImage) {
      videoPlayer.hidePreviewImage();
    }

    // The player background is made transparent so the video surface shows through.
    videoPlayer.setVideoBackground(R.color.transparent);

  }

  void setWapoImageLoader(WapoImageLoader wapoImageLoader) {
    this.wapoImageLoader = wapoImageLoader;
  }

  void setPresenter(WapoVideoViewPresenter presenter) {
    this.presenter = presenter;
  }

  void setPlaybackEndScreenHandler(PlaybackEndScreenHandler playbackEndScreenHandler) {
    this.playbackEndScreenHandler = playbackEndScreenHandler;
  }

  PlayerControlConfig getPlayerControlConfig() {
    return playerControlConfig;
  }

  public ImageView getAdsMuteControl() {
    // Each call builds a new toggle; its icon is refreshed from the player after every tap so it
    // matches the mute state.
    final ImageView imageView = new ImageView(getContext());
    if (videoPlayer == null) return imageView;
    imageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        videoPlayer.muteToggle();
        imageView.setImageResource(videoPlayer.getMuteResource());
      }
    });
    imageView.setImageResource(videoPlayer.getMuteResource());
    return imageView;
  }

  /**
   * Callbacks the host supplies through setWapoPlayerListener. hasNetwork is queried before remote
   * playback, and most other methods report playback, ad or button events.
   */
  public interface WapoPlayerListener {

    public void playerErrorOccurred();

    public void adPlayStarted();

    public void adPlayCompleted();

    public void videoPlayStarted();

    public void videoPlayCompleted(boolean hasEndscreenItems);

    public void videoPercentageWatched(float percentageWatched);

    public void onShareButtonClicked();

    public void onRotateButtonClicked();

    public void onPlayPauseCalled(boolean isPlaying);

    public void onPIPButtonClicked();

    public boolean hasNetwork();

    public void onNetworkUnavailable();

  }

}
