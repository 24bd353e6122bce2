/*
 * Plays a single video full screen from a VideoInfo parcel passed in the launching intent, and
 * supports picture-in-picture with play, pause and caption actions. onCreate picks a route from
 * the host: YouTube links open in a browser, Vimeo IDs are resolved to a stream URL by
 * VimeoTokenTask, and other hosts play fileUrl directly; if none of these applies, storyUrl is
 * fetched and the result arrives in onResponse or onErrorResponse. Every route that plays ends in
 * initializeAndStartVideoView, which configures WapoVideoView, registers the finish receiver and
 * installs the listener that drives tracking and the PiP actions. Picture-in-picture state lives
 * in hasPIPInitiated, isPictureInPictureEnabled and mReceiver, and onStop stops the player and
 * unregisters both receivers.
 */
package com.lorvalor.rainbow.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerel.mediaplayer.ads.WapoAdConfig;
import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.model.VideoViewConfig;
import com.evrerel.mediaplayer.tracker.WapoPlayerMode;
import com.evrerel.mediaplayer.views.WapoVideoView;
import com.evrerel.util.ReachabilityUtil;
import com.evrerel.util.Util;
import com.lorvalor.network.async.AsyncTaskCompleteListener;
import com.lorvalor.network.async.VimeoTokenTask;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.VideoContent;
import com.lorvalor.rainbow.model.nativecontent.VideoSource;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple {@link Activity} container to start a full screen video.
 * Input data :- {@link #VideoInfoExtraParamName} = {@link VideoInfo#VideoInfo(String, String, String, String, String, String, String, String, boolean, boolean, boolean, VideoInfo[], boolean, String, String, boolean) data}
 */
@SuppressWarnings("all")
public class NativeFullVideoActivity extends BaseActivity implements Response.ErrorListener, Response.Listener<NativeContent> {
    /**
     * Intent extra keys, each prefixed with the class's simple name. The value stored under
     * VideoInfoExtraParamName must be a VideoInfo, because onCreate reads it with
     * getParcelableExtra and finishes when it is missing.
     */
    public final static String VideoInfoExtraParamName = NativeFullVideoActivity.class.getSimpleName() + ".videoInfoUrl";
    public final static String VideoStartPosExtraParamName = NativeFullVideoActivity.class.getSimpleName() + ".videoStartPos";
    public final static String IsLeafPageParamName = NativeFullVideoActivity.class.getSimpleName() + ".isLeafPage";
    /**
     * The video being played, set once in onCreate. onUserLeaveHint, onPIPClick,
     * resizeVideoContainer and the tracking callbacks read it later.
     */
    VideoInfo data;
    /**
     * Start offset from the intent, 0 when absent. Whenever it is positive, videoPlayStarted seeks
     * to it, narrowed to int.
     */
    long startPos = 0;
    /**
     * Content ID sent with every tracking call. It starts as data.contentId and is replaced in
     * onResponse by the omniture content ID, or null when the response has no omniture block.
     */
    String videoContentId;
    private WapoVideoView wapoVideoView;
    private ProgressBar progressBar;
    private View errorCurtain;
    private FrameLayout containerLayout;
    private BroadcastReceiver broadcastReceiver;
    NetworkAnimatedImageView imageView;
    private Button btnClose;
    /**
     * URL opened in SimpleWebViewActivity when the player reports an error. It comes from data, or
     * from the fetched VideoContent on the storyUrl route.
     */
    String fallBackURL;
    /**
     * Selects the rotate-button behaviour: true toggles orientation, false finishes the activity.
     */
    boolean isLeafPage;
    /**
     * Stays null unless the intent has extras; a missing key then reads as false. The caption PiP
     * action is added only when this is true.
     */
    private Boolean isCaptionsAvailable;
    /**
     * The most recent mode passed to onPictureInPictureModeChanged. onStop finishes the whole task
     * when it is true.
     */
    private Boolean isPictureInPictureEnabled;
    private BroadcastReceiver mReceiver;
    /**
     * Null until PiP is requested through the shouldEnterPIP extra or a PiP mode change occurs.
     * onResume starts playback itself only while it is null.
     */
    private Boolean hasPIPInitiated;
    /**
     * Posted from onCreate so that onPIPClick runs after onCreate has returned and the layout is
     * set.
     */
    private Runnable task = () -> onPIPClick();
    /**
     * Caption state applied on every play start and flipped by the caption PiP action, so the
     * choice survives replays.
     */
    boolean isCaptionsEnabled;


    /**
     * This is a data holder class
     */

    public static final class VideoInfo implements Parcelable {

        /**
         * Public immutable fields, except vertical and relatedVideos. Strings may be null;
         * getDisplayTitle and the routing in onCreate test for null before use.
         */
        public final String fileUrl;
        public final String host;
        public final String id;
        private final String storyUrl;
        public final String previewUrl;
        public final String caption;
        public final String title;
        public final String subtitlesUrl;
        public final boolean preRollOnly;
        public final boolean playAdForEachVideo;
        public final boolean autoPlayPreRoll;
        /**
         * Nested VideoInfo entries for related videos. initializeAndStartVideoView converts them
         * only up to the first null entry or the first entry with an empty fileUrl.
         */
        private VideoInfo[] relatedVideos;
        /**
         * True for portrait video. It gives the PiP window a 9:16 ratio and sizes the player from
         * the screen height instead of the width.
         */
        public boolean vertical;
        final public String fallbackURL;
        final public String contentId;
        public final boolean isLive;


        /**
         * Stores every argument as given, with no validation or copying; relatedVideos keeps the
         * caller's array.
         */
        public VideoInfo(String fileUrl, String host, String id, String storyUrl, String previewUrl, String caption, String title,
                         String subtitlesUrl, boolean preRollOnly, boolean playAdForEachVideo,
                         boolean autoPlayPreRoll, VideoInfo[] relatedVideos, boolean vertical, String fallbackURL, String contentId,boolean isLive) {
            this.fileUrl = fileUrl;
            this.host = host;
            this.id = id;
            this.storyUrl = storyUrl;
            this.previewUrl = previewUrl;
            this.caption = caption;
            this.title = title;
            this.subtitlesUrl = subtitlesUrl;
            this.preRollOnly = preRollOnly;
            this.playAdForEachVideo = playAdForEachVideo;
            this.autoPlayPreRoll = autoPlayPreRoll;
            this.relatedVideos = relatedVideos;
            this.vertical = vertical;
            this.fallbackURL = fallbackURL;
            this.contentId = contentId;
            this.isLive = isLive;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Booleans are stored as
         * ints, so any nonzero value reads as true.
         */
        public VideoInfo(Parcel in) {
            this.fileUrl = in.readString();
            this.host = in.readString();
            this.id = in.readString();
            this.storyUrl = in.readString();
            this.previewUrl = in.readString();
            this.caption = in.readString();
            this.title = in.readString();
            this.subtitlesUrl = in.readString();
            this.preRollOnly = in.readInt() != 0;
            this.playAdForEachVideo = in.readInt() != 0;
            this.autoPlayPreRoll = in.readInt() != 0;
            // createTypedArray returns null when a null array was written, so a missing related
            // list round-trips as null.
            this.relatedVideos = in.createTypedArray(VideoInfo.CREATOR);
            this.vertical = in.readInt() != 0;
            this.fallbackURL = in.readString();
            this.contentId = in.readString();
            this.isLive = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.fileUrl);
            dest.writeString(this.host);
            dest.writeString(this.id);
            dest.writeString(this.storyUrl);
            dest.writeString(this.previewUrl);
            dest.writeString(this.caption);
            dest.writeString(this.title);
            dest.writeString(this.subtitlesUrl);
            dest.writeInt(this.preRollOnly ? 1 : 0);
            dest.writeInt(this.playAdForEachVideo ? 1 : 0);
            dest.writeInt(this.autoPlayPreRoll ? 1 : 0);
            // The flags are passed through so nested entries are written under the same conditions
            // as this object.
            dest.writeTypedArray(this.relatedVideos, flags);
            dest.writeInt(this.vertical ? 1 : 0);
            dest.writeString(this.fallbackURL);
            dest.writeString(this.contentId);
            dest.writeInt(this.isLive ? 1 : 0);
        }

        @Override
        public int describeContents() {
            // No file descriptors are carried, so no content flags are set.
            return 0;
        }

        /**
         * Used by getParcelableExtra in onCreate and by createTypedArray for the nested
         * relatedVideos array.
         */
        public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
            public VideoInfo createFromParcel(Parcel source) {
                return new VideoInfo(source);
            }

            public VideoInfo[] newArray(int size) {
                return new VideoInfo[size];
            }
        };

        /**
         * Falls back to caption only when title is null; an empty title is returned unchanged.
         */
        public String getDisplayTitle() {
            String title = this.title == null ? this.caption : this.title;
            return title;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_video_player);
        if(getIntent().getExtras() != null) {
            // Any non-empty string under shouldEnterPIP starts PiP. The request is posted so it
            // runs after this method returns, and setting hasPIPInitiated stops onResume from
            // starting playback itself.
            if(getIntent().getExtras().getString("shouldEnterPIP") != null && !TextUtils.isEmpty(getIntent().getExtras().getString("shouldEnterPIP"))) {
                Measurement.trackPIPEnter("inline");
                hasPIPInitiated = true;
                new Handler().post(task);
            }
            // getBoolean returns false for a missing key, so once extras exist isCaptionsAvailable
            // is never null.
            isCaptionsAvailable = getIntent().getExtras().getBoolean("isCaptionsAvailable");
            isCaptionsEnabled = getIntent().getExtras().getBoolean("isCaptionsEnabled");
        }

        containerLayout = findViewById(R.id.container_layout);
        errorCurtain = findViewById(R.id.video_error_curtain);
        // The curtain starts hidden; showErrorCurtain toggles it against the container.
        errorCurtain.setVisibility(View.GONE);
        btnClose = findViewById(R.id.button_close);

        this.data = getIntent().getParcelableExtra(VideoInfoExtraParamName);
        this.isLeafPage = getIntent().getBooleanExtra(IsLeafPageParamName, false);
        // Without a VideoInfo there is nothing to play, so the activity closes before any network
        // work starts.
        if (this.data == null) {
            finish();
            return;
        }
        //Check connectivity
        if (ReachabilityUtil.isConnectedOrConnecting(this)) { //yes we are connected
            // The start position, fallback URL and content ID are read only when online; offline
            // they keep their defaults.
            startPos = getIntent().getLongExtra(VideoStartPosExtraParamName, 0);
            fallBackURL = data.fallbackURL;
            videoContentId = data.contentId;
            if (!TextUtils.isEmpty(data.host)) {
                try {
                    // Host names are matched case-insensitively against VideoSource, so "youtube"
                    // gives YOUTUBE. An unknown name throws IllegalArgumentException, which is
                    // caught below and falls through to the storyUrl route.
                    VideoSource source = VideoSource.valueOf(data.host.toUpperCase());
                    switch (source) {
                        // YouTube is never played here. A non-blank fileUrl opens in a browser,
                        // and in both cases the activity finishes; a null fileUrl falls through to
                        // storyUrl.
                        case YOUTUBE:
                            if (data.fileUrl != null) {
                                Measurement.trackExternalVideoLink(Measurement.getMeasurementMap(), data.fileUrl, "video-utube",videoContentId);
                                String videoUrl = data.fileUrl;
                                if (videoUrl != null && videoUrl.trim().length() > 0) {
                                    startActivity(Util.createBrowserIntent(videoUrl, this));
                                    finish();
                                    return;
                                }
                                finish();
                                return;
                            }
                            break;
                        // A Vimeo ID has to be exchanged for a stream URL first. The spinner
                        // covers the wait, and a blank URL or a task error shows the curtain. The
                        // resolved video plays without subtitles, ad flags or related videos.
                        case VIMEO:
                            if (data.id != null) {
                                Measurement.trackExternalVideoLink(Measurement.getMeasurementMap(), data.previewUrl, "video-vimeo",videoContentId);
                                final String vimeoVideoID = data.id;
                                final String previewUrl = data.previewUrl;
                                final String title = data.getDisplayTitle();
                                final boolean isLive=data.isLive;
                                showProgressSpinner(true);
                                showErrorCurtain(false, null);
                                VimeoTokenTask vimeoTokenTask = new VimeoTokenTask(vimeoVideoID, new AsyncTaskCompleteListener<String>() {
                                    @Override
                                    public void onTaskComplete(String videoUrl) {
                                        showProgressSpinner(false);
                                        if (videoUrl != null && videoUrl.trim().length() > 0) {
                                            initializeAndStartVideoView(videoUrl, previewUrl, title, null, false, false, false, null,isLive);
                                        } else {
                                            showErrorCurtain(true, null);
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        showProgressSpinner(false);
                                        showErrorCurtain(true, null);
                                    }
                                });
                                // Returning here stops the storyUrl request from starting
                                // alongside the token task.
                                vimeoTokenTask.execute();
                                return;
                            }
                            break;
                        default:
                            // Any other known host plays fileUrl directly with every option from
                            // data, related videos included.
                            if (data.fileUrl != null) {
                                initializeAndStartVideoView(data.fileUrl, data.previewUrl, data.getDisplayTitle(), data.subtitlesUrl,
                                        data.preRollOnly, data.playAdForEachVideo, data.autoPlayPreRoll, data.relatedVideos,data.isLive);
                                return;
                            }
                            break;
                    }
                } catch (IllegalArgumentException iae) {
                    //do nothing
                }
            }
            // Last resort: fetch the story. This activity receives both the response and the
            // error, so the spinner is cleared in those callbacks.
            if (data.storyUrl != null && !data.storyUrl.isEmpty()) {
                final String storyUrl = data.storyUrl;
                showProgressSpinner(true);
                showErrorCurtain(false, null);
                RainbowApplication.getInstance().getRequestQueue().add(new NativeArticleRequest(storyUrl, this, this));
                return;
            }
        } else {
            // Offline: the curtain shows the offline message and no request is made.
            showErrorCurtain(true, getString(R.string.msg_offline));
            showProgressSpinner(false);
        }
    }

    /**
     * Leaving through Home enters PiP when PiP is supported, the activity is not already in PiP
     * and the host is not YouTube. equalsIgnoreCase with a null host returns false, so a video
     * without a host also enters PiP.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onUserLeaveHint() {
        if(Utils.isPIPSupported()){
            if(!isInPictureInPictureMode() && !VideoSource.YOUTUBE.name().equalsIgnoreCase(data.host)) {
                onPIPClick();
            } else {
                super.onUserLeaveHint();
            }

        } else {
            super.onUserLeaveHint();
        }
    }

    /**
     * The curtain and the player container are never shown together. Text is replaced only when
     * the curtain is shown with non-null text; otherwise the previous message stays.
     */
    final void showErrorCurtain(boolean visible, String errorText) {
        errorCurtain.setVisibility(visible ? View.VISIBLE : View.GONE);
        containerLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible && errorText != null) {
            TextView errorTextView = (TextView) findViewById(R.id.loading_failed_curtain_message);
            errorTextView.setText(errorText);
        }
    }

    final void showProgressSpinner(boolean visible) {
        // The view is looked up again on every call, so this works before
        // initializeAndStartVideoView has run.
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A failed story request leaves the generic error curtain, with no message override.
     */
    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        showProgressSpinner(false);
        showErrorCurtain(true, null);
    }

    @Override
    public final void onResponse(NativeContent nativeContent) {
        // Only a VideoContent with a non-empty media URL plays. Any other content type, or an
        // empty URL, falls to the error curtain below.
        if (nativeContent instanceof VideoContent) {
            VideoContent videoContent = (VideoContent) nativeContent;
            final String fileUrl = videoContent.getMediaURL(), previewUrl = videoContent.getImageURL(), caption = videoContent.getTitle(), subtitlesUrl = videoContent.getSubtitlesURL();
            final boolean preRollOnly = videoContent.isPreRollOnly(), playAdForEachVideo = videoContent.isPlayAdForEachVideo(),
                    autoPlayPreRoll = videoContent.isAutoPlayPreRoll(),isLive=videoContent.isLive();
            // Both values are overwritten from the response, so the player-error fallback and the
            // tracking use the fetched story's data.
            fallBackURL = videoContent.getFallbackURL();
            videoContentId = videoContent.getOmniture() == null ? null : videoContent.getOmniture().getContentId();
            if (fileUrl != null && !fileUrl.isEmpty()) {
                initializeAndStartVideoView(fileUrl, previewUrl, caption, subtitlesUrl, preRollOnly, playAdForEachVideo, autoPlayPreRoll, null,isLive);
                return;
            }
        }
        showProgressSpinner(false);
        showErrorCurtain(true, null);
    }

    final void initializeAndStartVideoView(final String url, final String previewUrl, final String title, final String subtitlesUrl, final boolean preRollOnly,
                                           final boolean playAdForEachVideo, final boolean autoPlayPreRoll, final VideoInfo[] relatedVideos,boolean isLive) {
        // Both views are looked up here, so imageView and wapoVideoView stay null until a video
        // starts. onResume, onPause and onPictureInPictureModeChanged check wapoVideoView before
        // touching imageView.
        imageView = (NetworkAnimatedImageView) findViewById(R.id.video_media_image);
        wapoVideoView = (WapoVideoView) findViewById(R.id.wapo_player_view);
        // Lets another component close this activity by sending a finish_NativeFullVideoActivity
        // broadcast. finishAndRemoveTask also removes the picture-in-picture task. This receiver
        // is unregistered in onStop, or in onDestroy if it was registered after onStop.
        broadcastReceiver = new BroadcastReceiver() {
            @SuppressLint("NewApi")
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("finish_NativeFullVideoActivity"))
                    finishAndRemoveTask();
            }
        };
        // From O upward the receiver is registered with RECEIVER_NOT_EXPORTED, which limits it to
        // broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(broadcastReceiver, new IntentFilter("finish_NativeFullVideoActivity"), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(broadcastReceiver, new IntentFilter("finish_NativeFullVideoActivity"));

        // Applied before setCurrentVideo, so the ad, preview and resume options are in place when
        // the video is loaded.
        VideoViewConfig.Builder configBuilder = new VideoViewConfig.Builder();
        configBuilder.showAds = true;
        configBuilder.showPreviewImage = true;
        configBuilder.playOnResume = true;
        configBuilder.backgroundResourceId = android.R.color.black;
        wapoVideoView.setVideoViewConfig(configBuilder.build());

        // The output array is created lazily with the input length, and conversion stops at the
        // first null entry or empty fileUrl, leaving later slots null. For example, [A, B with
        // empty URL, C] gives a 3-slot array holding only A, and an empty first URL leaves the
        // whole result null.
        Video[] relatedVideos2 = null;
        if (relatedVideos != null && relatedVideos.length > 0) {
            int length = relatedVideos.length;
            for (int index = 0; index < length; index++) {
                VideoInfo videoInfo = relatedVideos[index];
                if (videoInfo != null) {
                    if(TextUtils.isEmpty(relatedVideos[index].fileUrl))
                        break;
                    if(relatedVideos2 == null)
                        relatedVideos2 = new Video[length];
                    Video.Builder videoBuilder = new Video.Builder(videoInfo.getDisplayTitle(),
                            videoInfo.previewUrl, null, videoInfo.id, null, videoInfo.fileUrl);
                    videoBuilder.closedCaptionUrl = videoInfo.subtitlesUrl;
                    videoBuilder.wapoPlayerMode = WapoPlayerMode.FULL_SCREEN;
                    WapoAdConfig adConfig = new WapoAdConfig(videoInfo.preRollOnly,
                            videoInfo.playAdForEachVideo, videoInfo.autoPlayPreRoll);
                    videoBuilder.adConfig = adConfig;
                    relatedVideos2[index] = videoBuilder.build();
                } else {
                    break;
                }
            }
        }
        // The current video carries only title, stream URL, captions and ad config. Its preview is
        // shown separately through imageView.
        Video.Builder videoBuilder = new Video.Builder(title, null, null, null, null, url);
        videoBuilder.closedCaptionUrl = subtitlesUrl;
        videoBuilder.wapoPlayerMode = WapoPlayerMode.FULL_SCREEN;
        WapoAdConfig adConfig = new WapoAdConfig(preRollOnly, playAdForEachVideo, autoPlayPreRoll);
        videoBuilder.adConfig = adConfig;
        Video currentVideo = videoBuilder.build();
        wapoVideoView.setCurrentVideo(currentVideo, relatedVideos2);
        final WapoVideoView playerView = wapoVideoView;

        // Quartile events already sent for the current playback, so each is tracked at most once.
        // Cleared on every play start so replays report again.
        final Set<Events> eventsSent = new HashSet<>(4);
        wapoVideoView.setWapoPlayerListener(new WapoVideoView.WapoPlayerListener() {
            @Override
            public void playerErrorOccurred() {
                // Acts only when the player is showing in the activity. Playback is stopped, and
                // if there is a fallback URL the page is opened and this activity closes; without
                // one the stopped player stays on screen.
                if (playerView != null && playerView.visibleInActivity) {
                    playerView.clearRunnables();
                    playerView.stop();

                    if (!TextUtils.isEmpty(fallBackURL)) {
                        String urlToLoad = fallBackURL;
                        Intent i = new Intent(NativeFullVideoActivity.this, SimpleWebViewActivity.class);
                        i.putExtra(SimpleWebViewActivity.URL_PARAM, urlToLoad);
                        Measurement.mongoDbTrack(urlToLoad, Measurement.trackExternalLink(Measurement.getMeasurementMap(), urlToLoad));
                        // On JELLY_BEAN and below the web-view activity is swapped for a plain
                        // ACTION_VIEW intent on the same URL.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                            i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(urlToLoad));
                        }
                        startActivity(i);
                        finish();
                    }

                }
            }

            @Override
            public boolean hasNetwork() {
                return ReachabilityUtil.isConnectedOrConnecting(NativeFullVideoActivity.this);
            }

            @Override
            public void videoPlayStarted() {
                eventsSent.clear();
                // Seeks on every play start while startPos is positive, after the tracking set is
                // reset.
                if (startPos > 0 && playerView.getVideoPlayer() != null) {
                    playerView.getVideoPlayer().seek((int) startPos);
                }
                // Playback is running, so the PiP action offered is pause.
                updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_pause, "pause",
                        PIP_CONTROL_TYPE_PAUSE, PIP_REQUEST_CODE_PAUSE);
                if(playerView != null) {
                    playerView.toggleSubtitles(isCaptionsEnabled);
                }
            }

            @Override
            public void videoPlayCompleted(boolean showRelatedVideos) {
                // The completion event uses the stream URL and title held by the player's current
                // video, with the host from data.
                Measurement.trackVideo(Measurement.getMeasurementMap(), playerView.getCurrentVideo().streamUrl,
                        playerView.getCurrentVideo().title, Events.EVENT_VIDEO_COMPLETE, data.host, null,videoContentId);
                // When no related-video screen follows, the player is replaced by the preview
                // image; tapping the image or the PiP play action brings it back.
                if (!showRelatedVideos) {
                    playerView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
                updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_play, "play",
                        PIP_CONTROL_TYPE_PLAY, PIP_REQUEST_CODE_PLAY);

            }

            @Override
            public void onNetworkUnavailable() {

            }

            @Override
            public void onRotateButtonClicked() {
                // Requests the orientation opposite to the current configuration, then clears the
                // request with UNSPECIFIED so it does not stay pinned.
                if (isLeafPage) {
                    if (getApplicationContext().getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    finish();
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onPIPButtonClicked() {
                // Tracked as a fullscreen entry, unlike the inline entry tracked from the onCreate
                // extra.
                Measurement.trackPIPEnter("fullscreen");
                onPIPClick();

            }


            @Override
            public void videoPercentageWatched(float percentage) {
                // Only the highest quartile reached is considered. A first report of 60 sends the
                // 50 event; 25 is not sent afterwards, because 25 is reached only by values below
                // 50.
                Events videoPercentageEvents = null;
                if (percentage >= 75f) {
                    videoPercentageEvents = Events.EVENT_VIDEO_PLAYED_75;
                } else if (percentage >= 50f) {
                    videoPercentageEvents = Events.EVENT_VIDEO_PLAYED_50;
                } else if (percentage >= 25f) {
                    videoPercentageEvents = Events.EVENT_VIDEO_PLAYED_25;
                }

                if (videoPercentageEvents != null && !eventsSent.contains(videoPercentageEvents)) {
                    Measurement.trackVideo(Measurement.getMeasurementMap(), playerView.getCurrentVideo().streamUrl,
                            playerView.getCurrentVideo().title, videoPercentageEvents, data.host, null,videoContentId);
                    eventsSent.add(videoPercentageEvents);
                }
            }

            @Override
            public void onPlayPauseCalled(boolean isPlaying) {

            }

            @Override
            public void adPlayStarted() {

            }

            @Override
            public void adPlayCompleted() {

            }

            @Override
            public void onShareButtonClicked() {

            }
        });

        // The preview image is clickable only when there is a preview URL; otherwise a hidden
        // image cannot bring the player back.
        if (previewUrl != null && previewUrl.trim().length() > 0) {
            imageView.setSizeDirty();
            imageView.setImageLoadListener(null);
            imageView.setImageUrl(previewUrl, RainbowApplication.getInstance().animatedImageLoader);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wapoVideoView != null && imageView != null) {
                        boolean havingNetwork = ReachabilityUtil
                                .isConnectedOrConnecting(NativeFullVideoActivity.this);
                        // With a network connection the player is shown again and resumes if
                        // already playing, or is started with playVideo(0) if not. Offline, the
                        // int overload of makeText shows a long toast from that string resource
                        // ID.
                        if (havingNetwork) {
                            wapoVideoView.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.GONE);
                            if (wapoVideoView.isPlaying()) {
                                wapoVideoView.resumePlay();
                                updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_pause, "Pause",
                                        PIP_CONTROL_TYPE_PAUSE, PIP_REQUEST_CODE_PAUSE);
                            } else {
                                wapoVideoView.playVideo(0);
                                updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_play, "Play",
                                        PIP_CONTROL_TYPE_PLAY, PIP_REQUEST_CODE_PLAY);
                            }
                        } else {
                            Toast.makeText(NativeFullVideoActivity.this, 2131820768,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        // Every start ends with the player visible, the preview hidden, the spinner cleared and
        // the player sized for the current configuration.
        wapoVideoView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        showProgressSpinner(false);
        resizeVideoContainer(getResources().getConfiguration());
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        // The player reference is dropped here, along with any receiver registered after onStop.
        // The player is stopped and the receivers are otherwise unregistered in onStop.
        if (wapoVideoView != null) {
            wapoVideoView = null;
        } 
        if (broadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is ignored here.
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
            }
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause hides the player behind the preview image, so it is shown again here.
        if (wapoVideoView != null) {
            if (wapoVideoView.getVisibility() != View.VISIBLE) {
                wapoVideoView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }
            // Playback restarts only while PiP has never been requested; after that,
            // onPictureInPictureModeChanged handles resuming.
            if(hasPIPInitiated == null)
                wapoVideoView.playVideo(0);

        }
    }

    @Override
    public void onPause() {
        // Entering PiP also pauses the activity; onPictureInPictureModeChanged then shows the
        // player again and resumes it when it is not playing.
        if (wapoVideoView != null && wapoVideoView.getVisibility() == View.VISIBLE) {
            wapoVideoView.pause();
            wapoVideoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
        super.onPause();
    }


    /**
     * Control types must match the cases in the media_control receiver. Each action has its own
     * request code, so its PendingIntent stays distinct.
     */
    static final int PIP_CONTROL_TYPE_PAUSE = 2;
    static final int PIP_REQUEST_CODE_PAUSE = 2;
    static final int PIP_CONTROL_TYPE_PLAY = 1;
    static final int PIP_REQUEST_CODE_PLAY = 1;
    @SuppressLint("NewApi")
    final void updatePictureInPictureActions(int iconId, String title,
                                                    final int controlType, final int requestCode) {
        // No PiP params are pushed while the activity is finishing.
        if (isFinishing())
            return;

        final ArrayList<RemoteAction> actions = new ArrayList<>();
        if (Utils.isPIPSupported()) {

            final PendingIntent intent = PendingIntent.getBroadcast(this,
                        requestCode, new Intent("media_control").putExtra("control_type", controlType), PendingIntent.FLAG_IMMUTABLE);

            // Each action's PendingIntent is told apart by its request code. The extras are not
            // part of Intent equality, and without FLAG_UPDATE_CURRENT an existing PendingIntent is reused. That is why
            // play, pause and captions each use their own request code.
            final Icon icon = Icon.createWithResource(this, iconId);

            // The caption toggle is added first, so it appears before the play or pause action. It
            // is offered only when the launching intent said captions are available.
            if (isCaptionsAvailable != null && isCaptionsAvailable) {
                final Icon captionIcon = Icon.createWithResource(this, com.evrerel.mediaplayer.R.drawable.ic_closed_caption_white_24dp);
                final PendingIntent captionIntent = PendingIntent.getBroadcast(this,
                        PIP_REQUEST_CODE_CC, new Intent("media_control").putExtra("control_type", PIP_CONTROL_TYPE_CC), PendingIntent.FLAG_IMMUTABLE);
                final RemoteAction captionAction = new RemoteAction(captionIcon, "caption", "Toggle captions", captionIntent);
                actions.add(captionAction);
            }

            final RemoteAction action = new RemoteAction(icon, title, title, intent);
            actions.add(action);
            final PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();

            builder.setActions(actions);

            // setPictureInPictureParams can throw IllegalStateException; it is printed and
            // ignored, so the previous actions stay.
            try {
                setPictureInPictureParams(builder.build());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    public static final int PIP_CONTROL_TYPE_CC = 3;
    public static final int PIP_REQUEST_CODE_CC = 3;

    @SuppressLint("NewApi")
    public void onPictureInPictureModeChanged(boolean isInPIPMode, Configuration cfg){

        // Before a video has started there is no player to adjust, and hasPIPInitiated is left
        // unchanged.
        if(wapoVideoView == null) {
            return;
        }

        this.isPictureInPictureEnabled = isInPIPMode;
        // Any mode change, entering or leaving, marks PiP as started, so onResume no longer calls
        // playVideo itself.
        hasPIPInitiated = true;
        // Resumes playback in both directions, undoing the pause from onPause.
        if (!wapoVideoView.isPlaying()){
            wapoVideoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            wapoVideoView.resumePlay();
        }
        if (isInPIPMode) {

            // Entering PiP: the action reflects the current play state, the in-player controls are
            // turned off, and a receiver is registered for the window's media_control broadcasts.
            wapoVideoView.hideLargePIPPlayButton();

            if(wapoVideoView.isPlaying()) {
                updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_pause, "pause",
                        PIP_CONTROL_TYPE_PAUSE, PIP_REQUEST_CODE_PAUSE);
            } else {
                updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_play, "play",
                        PIP_CONTROL_TYPE_PLAY, PIP_REQUEST_CODE_PLAY);
            }
            wapoVideoView.setShowControls(false);
            mReceiver = new BroadcastReceiver() {
                @SuppressLint("NewApi")
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Ignores any broadcast other than media_control.
                    if(intent == null || !"media_control".equals(intent.getAction())) {
                        return;
                    }

                    switch (intent.getIntExtra("control_type", 0)) {
                        case PIP_CONTROL_TYPE_PAUSE:
                            wapoVideoView.pause();
                            wapoVideoView.hideLargePIPPlayButton();
                            break;
                        case PIP_CONTROL_TYPE_PLAY:
                            // After onPause or a completion the preview may be covering the
                            // player. Clicking the image first runs its handler to bring the
                            // player back, then playback resumes.
                            if(imageView.getVisibility() == View.VISIBLE || wapoVideoView.getVisibility() == View.GONE)
                                imageView.callOnClick();
                            wapoVideoView.resumePlay();
                            break;
                        case PIP_CONTROL_TYPE_CC:
                            // Toggles from the player's own subtitle state and stores the result
                            // in isCaptionsEnabled, so the next play start applies it again.
                            if(wapoVideoView.getVideoPlayer().shouldShowSubtitles()) {
                                isCaptionsEnabled = false;
                            } else {
                                isCaptionsEnabled = true;
                            }
                            wapoVideoView.toggleSubtitles(isCaptionsEnabled);
                            break;


                    }

                    // After each control the single play or pause action is rebuilt to match the
                    // new state.
                    if(wapoVideoView.isPlaying()) {
                        updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_pause, "pause",
                                PIP_CONTROL_TYPE_PAUSE, PIP_REQUEST_CODE_PAUSE);
                    } else {
                        updatePictureInPictureActions(com.evrerel.flagship.features.posttv.R.drawable.mp_media_play, "play",
                                PIP_CONTROL_TYPE_PLAY, PIP_REQUEST_CODE_PLAY);
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(mReceiver, new IntentFilter("media_control"), Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(mReceiver, new IntentFilter("media_control"));


        } else {
            // Leaving PiP: controls are allowed again and the media_control receiver is dropped.
            wapoVideoView.setShowControls(true);
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            if(wapoVideoView != null && !wapoVideoView.isPlaying()){
                wapoVideoView.showControls();
            }
        }
        // Runs in both directions, after the branch, just before the framework callback.
        wapoVideoView.hideControls();
        super.onPictureInPictureModeChanged(isInPIPMode, cfg);
    }

    /** PictureInPicture & MediaControls **/
    @SuppressLint("NewApi")
    public void onPIPClick(){
            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            int displayHt = getResources().getConfiguration().screenHeightDp;
            int displayWt = getResources().getConfiguration().screenWidthDp;

            // The screen size comes from the configuration in dp, converted to pixels.
            int screenHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayHt, getResources().getDisplayMetrics()));
            int screenWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayWt, getResources().getDisplayMetrics()));

            // Vertical space left after the two PiP dimensions, with a width derived at 9:16. For
            // example, 1600 px of height and 400 px of dimensions gives pHt 1200 and pWt
            // (1200/16)*9 = 675, so Rational(1200, 675) is 16:9.
            int pHt = screenHeight - (getResources().getDimensionPixelSize(R.dimen.wapo_pip_contronl_height)
                    + getResources().getDimensionPixelSize(R.dimen.wapo_pip_default_height));
            int pWt = (pHt / 16) * 9;
            Rational aspectRatio = new Rational(pHt, pWt);
            // In landscape the ratio is taken from the screen width at 16:9; vertical video then
            // overrides both cases with the inverse ratio, 675:1200.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int ht = (screenWidth / 16) * 9;
                aspectRatio = new Rational(screenWidth, ht);
            }
            if(data.vertical) {
                aspectRatio = new Rational(pWt, pHt);
            }

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAspectRatio(aspectRatio).build();
            enterPictureInPictureMode(builder.build());

        // Player controls are hidden once PiP has been requested.
        if (wapoVideoView != null) wapoVideoView.hideControls();
    }

    public void onCloseClick(View v) {
        // Only the close button counts. It calls the base onBackPressed directly, skipping the PiP
        // redirect in onBackPressed.
        if(v == btnClose){
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if(Utils.isPIPSupported()){
            // When PiP is supported and the player reports it enabled, Back is handed to the
            // player's PiP button instead of leaving.
            if(wapoVideoView != null && wapoVideoView.getPIPEnabledStatus()){
                wapoVideoView.onPIPButtonClicked();
            } else
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onStop() {
        super.onStop();

        // If the activity stops while in PiP, the task is finished and removed so the PiP window
        // does not linger, and the exit is tracked.
        if (Utils.isPIPSupported() && (isPictureInPictureEnabled != null) && isPictureInPictureEnabled) {
            if(wapoVideoView != null) {
                wapoVideoView.setShowControls(true);
            }

            Measurement.trackPIPExit("pip");
            finishAndRemoveTask();
        }

        // The player is stopped on every stop, and both receivers are unregistered and cleared.
        if (wapoVideoView != null) {
            wapoVideoView.stop();
          }

        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
            }
            broadcastReceiver = null;

        }
        if(mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
            }
            mReceiver = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        // Resizes on rotation and other configuration changes the activity handles itself.
        resizeVideoContainer(cfg);
    }

    private void resizeVideoContainer(Configuration cfg) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Sizes come from the given configuration in dp, converted to pixels with the current
        // display metrics.
        int screenHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cfg.screenHeightDp, metrics));
        int screenWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cfg.screenWidthDp, metrics));

        int height, width;
        // Vertical video: the height is the screen height minus the two PiP dimensions, the width
        // is 9:16 of that, and the close button is hidden. Otherwise the width is the full screen
        // width, the height is 16:9, and the close button shows only in portrait.
        if (data.vertical) {
            int controlsHeight = resources.getDimensionPixelSize(R.dimen.wapo_pip_contronl_height)
                    + resources.getDimensionPixelSize(R.dimen.wapo_pip_default_height);
            screenHeight -= controlsHeight;
            height = screenHeight;
            width = ((height / 16) * 9);
            btnClose.setVisibility(View.GONE);
        } else {
            width = screenWidth;
            // Integer division truncates first. A width of 1000 gives 1000/16 = 62, so the height
            // is 558.
            height = ((width / 16) * 9);
            btnClose.setVisibility(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        }

        // When the computed box overflows the screen, both sides are scaled by the smaller of the
        // two ratios, keeping the box's aspect ratio.
        if (height > screenHeight || width > screenWidth) {
            // For a landscape screen of 2000 by 1000, the computed height 1125 overflows. The
            // scale is min(1000/1125, 2000/2000), about 0.889, so the box becomes 1778 by 1000.
            float hScale = screenHeight * 1.0f / height;
            float wScale = screenWidth * 1.0f / width;
            float scale = Math.min(hScale, wScale);
            float scaledHeight = height * scale;
            height = Math.round(scaledHeight);
            width = Math.round(width * scale);
        }
        // The same centered params go to the player and, only when visible, to the preview image,
        // so both share one box.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        findViewById(R.id.wapo_player_view).setLayoutParams(layoutParams);
        if(imageView != null && imageView.getVisibility()==View.VISIBLE){
            imageView.setLayoutParams(layoutParams);
        }
    }

}
