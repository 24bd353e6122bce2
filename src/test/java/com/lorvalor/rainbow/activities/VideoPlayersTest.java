/*
 * Exercises the app's video players under Robolectric: the full-screen NativeFullVideoActivity,
 * the inline player hosted in the shared VideoManager frame, the in-article player used when the
 * config turns PostTV off, plus ad fallback, caption parsing and the tracking view. Most tests
 * sync article 3 from the content server into the cache and then either turn its video item into a
 * VideoInfo or open the article itself. Each test then hands the player's TextureView a surface by
 * calling its listener directly, since no display produces one here. ShadowMediaPlayer gives every
 * stream a 3000 ms duration, so playback ends on its own, and registering an IOException for a
 * data source makes that stream fail.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evrerel.flagship.features.posttv.VideoManager;
import com.evrerel.flagship.features.posttv.model.TrackingType;
import com.evrerel.flagship.features.posttv.model.Video;
import com.evrerel.mediaplayer.views.WapoVideoView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.adapters.models.VideoData;
import com.lorvalor.rainbow.cache.CacheEntry;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.VideoItem;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The full-screen player plays an article's video with its captions and ends on the related videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest extends WithContentServer {

    /** The platform player (a device job) knows every stream as 3 s long. */
    @org.junit.Before
    public void mediaInfo() {
        // Registers Picasso's provider under this authority so Picasso can obtain its context and
        // load images during the test.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.lorvalor.rainbow.com.squareup.picasso");
        // MediaInfo(3000, 0) means a 3000 ms duration and no preparation delay, returned for every
        // data source.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Depth-first search for the first TextureView in a view tree, the view the players draw on.
     * Returns null when the tree has none.
     */
    private static android.view.TextureView texture(View v) {
        if (v instanceof android.view.TextureView) return (android.view.TextureView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.TextureView t = texture(((android.view.ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Marks the app as foreground and requests one sync. It then waits until article 3's cache
     * entry holds parsed content and returns the article's first VideoItem, or null if the article
     * has none.
     */
    private static VideoItem syncedVideo() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        app.mIsAppForeground = true;
        app.requestSingleSync(true, false);
        String url = server.articleUrl("3");
        // The instanceof check guards the cast while the entry is missing or of another type, and
        // binary stays null until the content has been stored.
        waitFor(() -> app.getCacheManager().get(url) instanceof CacheEntry && ((CacheEntry) app.getCacheManager().get(url)).binary != null);
        NativeContent article = (NativeContent) ((CacheEntry) app.getCacheManager().get(url)).binary;
        for (Item i : article.getItems()) if (i instanceof VideoItem) return (VideoItem) i;
        return null;
    }

    @Test
    public void articleVideoPlaysFullScreenWithCaptionsThenRelatedVideos() throws Exception {
        VideoItem item = syncedVideo();
        assertNotNull(item);
        Intent intent = new Intent(RainbowApplication.getInstance(), NativeFullVideoActivity.class);
        // With null as the argument, the info keeps the item's own stream, which the match.mp4
        // assertion below confirms.
        intent.putExtra(NativeFullVideoActivity.VideoInfoExtraParamName, VideoData.getVideoData(item).toFullVideoActivityInfo(null));
        NativeFullVideoActivity activity = Robolectric.buildActivity(NativeFullVideoActivity.class, intent).setup().get();
        WapoVideoView player = activity.findViewById(R.id.wapo_player_view);
        assertEquals(server.baseUrl() + "/media/match.mp4", player.getCurrentVideo().streamUrl);
        assertEquals(server.baseUrl() + "/captions/match.vtt", player.getCurrentVideo().closedCaptionUrl);
        // Both related videos travel with the info; the first one's title is what the end screen
        // shows at the end of the test.
        assertEquals(2, player.getRelatedVideos().length);
        // The display hands the player's texture its surface (a device job).
        android.view.TextureView texture = texture(player);
        // Calls the listener directly to supply the surface that no real display produces in the
        // test. SurfaceTexture(0) only names a texture, and 640 by 360 is the size reported.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
        // Waits for the player object to exist, for its caption track to be loaded, and for
        // playback to run.
        waitFor(() -> player.getVideoPlayer() != null && player.getVideoPlayer().hasSubtitles() && player.isPlaying());
        assertTrue(player.isPlaying());
        TextView captions = activity.findViewById(com.evrerel.mediaplayer.R.id.subtitlesText);
        // Caption text only appears once playback reaches the first cue.
        waitFor(() -> captions.getText().length() > 0);
        assertEquals("Kick-off at the match.", captions.getText().toString());
        // With the 3000 ms duration from mediaInfo, the stream finishes by itself, which brings up
        // the end screen of related videos.
        waitFor(() -> !player.isPlaying());
        View endScreen = activity.findViewById(com.evrerel.mediaplayer.R.id.thumbnailContainer);
        assertNotNull(endScreen);
        assertEquals(View.VISIBLE, endScreen.getVisibility());
        TextView first = endScreen.findViewById(com.evrerel.mediaplayer.R.id.videoTitle);
        assertEquals("All the goals", first.getText().toString());
    }

    /**
     * Builds a VideoInfo with only the file URL, host, id, the fixed headline "Clip" and the
     * fallback page set; every other argument is null or false.
     */
    private static NativeFullVideoActivity.VideoInfo info(String fileUrl, String host, String id, String fallback) {
        return new NativeFullVideoActivity.VideoInfo(fileUrl, host, id, null, null, null, "Clip", null, false, false, false, null, false, fallback, null, false);
    }

    /**
     * Starts the full-screen activity with the given info as its extra and returns the activity
     * after setup.
     */
    private static NativeFullVideoActivity open(NativeFullVideoActivity.VideoInfo info) {
        Intent intent = new Intent(RainbowApplication.getInstance(), NativeFullVideoActivity.class);
        intent.putExtra(NativeFullVideoActivity.VideoInfoExtraParamName, info);
        return Robolectric.buildActivity(NativeFullVideoActivity.class, intent).setup().get();
    }

    /** The full-screen player opened at the end screen's Vimeo clip (as the inline player's full-screen button opens it). */
    @Test
    public void endScreensVimeoClipPlaysTheBestServedQualityAnUnknownIdFailsAndAPlayerErrorOpensTheFallbackPage() throws Exception {
        // Passing the interview clip's URL selects that related entry instead of the main video.
        // The server serves it from a Vimeo id, and the 720p file is the one expected to play.
        NativeFullVideoActivity vimeo = open(VideoData.getVideoData(syncedVideo()).toFullVideoActivityInfo(server.baseUrl() + "/media/match-interview.mp4"));
        waitFor(() -> ((WapoVideoView) vimeo.findViewById(R.id.wapo_player_view)).getCurrentVideo() != null);
        assertEquals(server.baseUrl() + "/media/vimeo-7001-720p.mp4",
                ((WapoVideoView) vimeo.findViewById(R.id.wapo_player_view)).getCurrentVideo().streamUrl);
        // An id the server doesn't know yields no playable video, so the error curtain shows and
        // the current video stays null.
        NativeFullVideoActivity unknown = open(info(null, "vimeo", "7999", null));
        // The boolean result of waitFor is asserted here, so a timeout fails the test instead of
        // passing quietly.
        assertTrue(waitFor(() -> unknown.findViewById(R.id.video_error_curtain).getVisibility() == View.VISIBLE));
        assertNull(((WapoVideoView) unknown.findViewById(R.id.wapo_player_view)).getCurrentVideo());

        String broken = server.baseUrl() + "/media/broken.mp4";
        // Any player that opens this data source now throws IOException, which is how a playback
        // failure is produced here.
        org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(broken), new java.io.IOException("no decoder"));
        // A posttv host with a fallback page: the player error must finish the activity and open
        // that page in SimpleWebViewActivity.
        NativeFullVideoActivity player = open(info(broken, "posttv", null, server.baseUrl() + "/pages/fallback"));
        android.view.TextureView texture = texture(player.findViewById(R.id.wapo_player_view));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
        // The activity marks itself finishing after starting the fallback page, so the intent can
        // be read once this holds.
        waitFor(player::isFinishing);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/pages/fallback", next.getStringExtra(SimpleWebViewActivity.URL_PARAM));
    }

    /**
     * Depth-first search like texture(), but it returns the first view with the id that is also
     * shown, skipping hidden views that reuse the same id.
     */
    private static View byId(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View f = byId(((android.view.ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    /** Opens the stand-in article with the match video on screen and taps its preview; returns the inline player. */
    private static WapoVideoView tapArticleVideo() throws Exception {
        Intent intent = new Intent(RainbowApplication.getInstance(), SingleNativeContentActivity.class)
                .putExtra(SingleNativeContentActivity.ContentURLExtraParam, server.articleUrl("3"));
        View root = Robolectric.buildActivity(SingleNativeContentActivity.class, intent).setup().get().findViewById(android.R.id.content);
        // Waits until a shown preview exists and has been laid out with a width above zero, so the
        // tap lands on a real on-screen view.
        waitForStillClock(() -> byId(root, R.id.video_media_image) != null && byId(root, R.id.video_media_image).getWidth() > 0);
        // Laid out before its image arrives, the preview keeps its play sign.
        View preview = byId(root, R.id.video_media_image);
        // Reads the preview's private centerDrawable and showCenterDrawable fields by reflection
        // to confirm the play sign is set and shown.
        assertTrue(org.robolectric.util.ReflectionHelpers.getField(preview, "centerDrawable") != null && (Boolean) org.robolectric.util.ReflectionHelpers.getField(preview, "showCenterDrawable"));
        VideoManager manager = RainbowApplication.getInstance().getVideoManager();
        // Before the tap, the shared player frame is detached; after it, the frame must sit inside
        // this article's video container.
        assertNull(manager.getPlayerFrame().getParent());
        byId(root, R.id.video_media_image).performClick();
        // After the tap, the manager's content URL is the video's page URL.
        assertEquals(server.baseUrl() + "/pages/video-match", manager.getContentUrl());
        assertSame(byId(root, R.id.video_container), manager.getPlayerFrame().getParent());
        // The frame's first child is the player; the surface handed over here lets it prepare and
        // start.
        WapoVideoView player = (WapoVideoView) manager.getPlayerFrame().getChildAt(0);
        texture(player).getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
        return player;
    }

    @Test
    public void inlineVideoOfAnArticleOnScreenPlaysThroughTheVideoManager() throws Exception {
        WapoVideoView player = tapArticleVideo();
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals(server.baseUrl() + "/media/match.mp4", player.getCurrentVideo().streamUrl);
        // The frame's second child must stay hidden while the video plays.
        assertEquals(View.GONE, RainbowApplication.getInstance().getVideoManager().getPlayerFrame().getChildAt(1).getVisibility());
    }

    /** With no fallback item of its own, a video falls back to its media URL. */
    @Test
    public void anInlinePlayerErrorReleasesThePlayerAndOpensTheFallback() throws Exception {
        String stream = server.baseUrl() + "/media/match.mp4";
        // Makes the article's own stream fail as soon as it is opened.
        org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(stream), new java.io.IOException("no decoder"));
        tapArticleVideo();
        RainbowApplication app = RainbowApplication.getInstance();
        // The fallback is started through the application, so the app's shadow is polled. peek
        // leaves the intent queued for the next line to take.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // With no fallback item of its own, the opened intent's data is the stream URL itself.
        assertEquals(stream, shadowOf(app).getNextStartedActivity().getDataString());
        // A null content URL shows the manager let go of the video after the error.
        assertNull(app.getVideoManager().getContentUrl());
    }

    @Test
    public void withPostTvOffAnArticleVideoPlaysInlineAndItsFullScreenButtonOpensTheFullScreenPlayer() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        // Turns PostTV off on the server. The finally block switches it back on so later tests in
        // the class see it enabled again.
        server.postTv = false;
        try {
            // Rereads the remote config so the app picks up the changed flag, then waits until the
            // app's config reports PostTV off.
            com.lorvalor.rainbow.ConfigService.readConfig(app, com.lorvalor.rainbow.ConfigService.getRemoteConfigUrl(app), null, true);
            assertTrue(waitFor(() -> !app.getConfig().isPostTvEnabled()));
            Intent intent = new Intent(app, SingleNativeContentActivity.class).putExtra(SingleNativeContentActivity.ContentURLExtraParam, server.articleUrl("3"));
            SingleNativeContentActivity article = Robolectric.buildActivity(SingleNativeContentActivity.class, intent).setup().get();
            View root = article.findViewById(android.R.id.content);
            waitForStillClock(() -> byId(root, R.id.video_media_image) != null);
            byId(root, R.id.video_media_image).performClick();
            // With PostTV off, the tap plays in the article's own player view and the shared frame
            // stays detached.
            WapoVideoView player = (WapoVideoView) byId(root, R.id.article_media_wapo_player_view);
            assertNull(app.getVideoManager().getPlayerFrame().getParent());
            texture(player).getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
            // Playback must pass 1000 ms, so the position saved next is well above zero.
            assertTrue(waitFor(() -> player.isPlaying() && player.getPlayTime() > 1000));
            assertEquals(server.baseUrl() + "/media/match.mp4", player.getCurrentVideo().streamUrl);

            // Position just before the full-screen button; the full-screen player must resume from
            // at least here.
            long position = player.getPlayTime();
            // The button stops the podcast player first; the system binds its media browser to the app's music service.
            shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.evrerel.flagship.features.audio.service.MusicService.class),
                    Robolectric.buildService(com.evrerel.flagship.features.audio.service.MusicService.class).create().get()
                            .onBind(new Intent(androidx.media.MediaBrowserServiceCompat.SERVICE_INTERFACE)));
            // The rotate control acts as the full-screen button. It pauses the inline player and
            // starts the full-screen activity, passing the position and a captions flag as extras.
            player.findViewById(com.evrerel.mediaplayer.R.id.controls_rotate_btn).performClick();
            Intent full = shadowOf(article).getNextStartedActivity();
            assertEquals(NativeFullVideoActivity.class.getName(), full.getComponent().getClassName());
            NativeFullVideoActivity.VideoInfo info = full.getParcelableExtra(NativeFullVideoActivity.VideoInfoExtraParamName);
            assertEquals(server.baseUrl() + "/media/match.mp4", info.fileUrl);
            assertEquals(server.baseUrl() + "/captions/match.vtt", info.subtitlesUrl);
            long start = full.getLongExtra(NativeFullVideoActivity.VideoStartPosExtraParamName, 0);
            // The start extra is at or past the position read earlier, because playback kept
            // running between the two reads.
            assertTrue(start >= position);
            assertTrue(full.getBooleanExtra("isCaptionsAvailable", false));
            assertFalse(player.isPlaying());
            WapoVideoView fullPlayer = Robolectric.buildActivity(NativeFullVideoActivity.class, full).setup().get().findViewById(R.id.wapo_player_view);
            texture(fullPlayer).getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
            assertTrue(waitFor(() -> fullPlayer.isPlaying() && fullPlayer.getPlayTime() > 0));
            // Shows that the full-screen player resumed from the start it was handed rather than
            // from zero.
            assertTrue(fullPlayer.getPlayTime() >= start);
            assertEquals(server.baseUrl() + "/captions/match.vtt", fullPlayer.getCurrentVideo().closedCaptionUrl);
        } finally {
            server.postTv = true;
        }
    }

    @Test
    public void anAdErrorFallsBackToTheContent() throws Exception {
        VideoManager manager = RainbowApplication.getInstance().getVideoManager();
        // Attaches the shared player frame to a bare activity so the frame has a window without
        // any article.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(manager.getPlayerFrame());
        java.util.List<TrackingType> events = new java.util.ArrayList<>();
        // The ad tag points at the server's preroll, and the callback records every tracking event
        // type as it fires.
        manager.initMedia(new Video.Builder().setId(server.baseUrl() + "/media/match.mp4").setHeadline("Match")
                .setAdTagUrl(server.baseUrl() + "/ads/preroll.xml").build(), (video, type, value) -> events.add(type));
        WapoVideoView player = (WapoVideoView) manager.getPlayerFrame().getChildAt(0);
        // Skipping isn't allowed before playback. Once the ad fails, the player allows skipping
        // and plays the content without ever reporting an ad start.
        assertFalse(player.canSkipAd());
        texture(player).getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
        waitFor(player::isPlaying);
        assertTrue(player.canSkipAd());
        assertTrue(player.isPlaying());
        assertFalse(player.isShowingAd());
        assertTrue(events.contains(TrackingType.ON_PLAY_STARTED));
        assertFalse(events.contains(TrackingType.AD_PLAY_STARTED));
    }

    @Test
    public void videoWithANullRelatedEntryOpens() {
        // Two hand-made VideoData objects whose related list starts with null; building the info
        // must still return a value.
        VideoData main = new VideoData();
        main.videoUrl = "https://v.example/main.mp4";
        VideoData related = new VideoData();
        related.videoUrl = "https://v.example/a.mp4";
        main.relatedVideos = new VideoData[]{null, related};
        assertNotNull(main.toFullVideoActivityInfo(null));
    }

    /** Captions whose cues carry settings or leave out the hours are all read. */
    @Test
    public void captionsWithCueSettingsOrWithoutHoursAreRead() throws Exception {
        // Two cues. The first, at 00:01.000, has no hours field and carries align:start; the
        // second, at 00:00:03.000, is written in full. Their start times must come out as keys
        // 1000 and 3000 ms, in that order.
        String vtt = "WEBVTT\n\n00:01.000 --> 00:02.500 align:start\nHello\n\n00:00:03.000 --> 00:00:04.000\nWorld\n\n";
        assertEquals(java.util.Arrays.asList(1000L, 3000L), new java.util.ArrayList<>(com.evrerel.mediaplayer.views.GetSubtitlesTask.VTTSubtitlesParser
                .getSubtitleTrackMap(new java.io.ByteArrayInputStream(vtt.getBytes(java.nio.charset.StandardCharsets.UTF_8))).keySet()));
    }

    /** The tracking view hears its own player; a stop or an error while preparing stops it. */
    @Test
    public void trackingVideoViewStopsOnAStopOrAnErrorWhilePreparing() throws Exception {
        // The Context constructor is opened by reflection with setAccessible before the view is
        // created.
        java.lang.reflect.Constructor<com.evrerel.mediaplayer.views.TrackingVideoView> create =
                com.evrerel.mediaplayer.views.TrackingVideoView.class.getDeclaredConstructor(android.content.Context.class);
        create.setAccessible(true);
        com.evrerel.mediaplayer.views.TrackingVideoView view = create.newInstance(RainbowApplication.getInstance());
        org.robolectric.shadows.ShadowVideoView shadow = shadowOf(view);
        // The view registers itself as its own prepared listener, so the later onPrepared calls
        // reach the view's own logic.
        assertSame(view, shadow.getOnPreparedListener());
        android.net.Uri uri = android.net.Uri.parse(server.baseUrl() + "/media/match.mp4");
        view.setVideoURI(uri, null);
        view.start();
        view.pause();
        // A start followed by a pause leaves the shadow in PAUSE.
        assertEquals(org.robolectric.shadows.ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        view.setVideoURI(uri, null);
        // Stopping before preparation finishes must hold: the late onPrepared leaves the state at
        // STOP instead of starting playback.
        view.stopPlayback();
        shadow.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        assertEquals(org.robolectric.shadows.ShadowVideoView.STOP, shadow.getCurrentVideoState());

        view.setVideoURI(uri, null);
        // The error listener must report the error as handled by returning true.
        assertTrue(shadow.getOnErrorListener().onError(null, 1, 0));
        view.setVideoURI(uri, null);
        view.start();
        shadow.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        // A fresh URI, a start and a normal prepare end in START, so the earlier stop and error
        // leave nothing that blocks later playback.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
