package com.evrerel.flagship.features.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evrerel.flagship.features.audio.service.MusicService;
import com.evrerel.flagship.features.audio.utils.InjectorUtils;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.stubserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The article's podcast card hands the episode to the app's music service, which lists it from the server; the player screen shows it with its subscription links. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlaybackTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0);
        System.setProperty("rainbow.content.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("rainbow.content.url");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The system binds media browsers to the app's MusicService. */
    private static void bindMusicService(RainbowApplication app) {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @Test
    public void podcastCardPlaysThroughMusicServiceAndPlayerScreenShowsTheEpisode() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.lorvalor.rainbow.com.squareup.picasso");
        bindMusicService(app);
        androidx.fragment.app.FragmentActivity article = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        com.evrerel.flagship.features.audio.views.PodcastArticleView card = new com.evrerel.flagship.features.audio.views.PodcastArticleView(article);
        card.bind(new MediaItemData("daily-brief-1", "", "Daily Brief", "Markets today", "", "", 60L, "", "", null, null, 0), false);
        card.performClick();
        Intent intent = shadowOf(article).getNextStartedActivity();
        assertEquals(PodcastPlayerActivity.class.getName(), intent.getComponent().getClassName());
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        InjectorUtils.provideMediaSessionConnection(app).subscribe("/", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.clear();
                children.addAll(items);
            }
        });
        waitFor(() -> !children.isEmpty());
        assertEquals(1, children.size());
        assertEquals("daily-brief-1", children.get(0).getMediaId());
        assertEquals("Markets today", children.get(0).getDescription().getTitle().toString());
        assertTrue(server.requests.contains("/audio-api/audio/daily-brief-1"));

        PodcastPlayerActivity screen = Robolectric.buildActivity(PodcastPlayerActivity.class, intent).setup().get();
        waitFor(() -> screen.findViewById(R.id.tv_podcast_player_episode_title) != null);
        assertEquals("Markets today", ((TextView) screen.findViewById(R.id.tv_podcast_player_episode_title)).getText().toString());
        assertEquals("Daily Brief", ((TextView) screen.findViewById(R.id.tv_podcast_player_title)).getText().toString());
        RecyclerView links = screen.findViewById(R.id.rv_podcast_subscription_links);
        assertEquals(2, links.getAdapter().getItemCount());
    }

    @Test
    public void theAppBrowsesTheCatalogueWhileAnUnknownCallerGetsAnEmptyRoot() {
        RainbowApplication app = RainbowApplication.getInstance();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "org.example.player";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 12345;
        other.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(other);
        assertEquals("/", service.onGetRoot(app.getPackageName(), android.os.Process.myUid(), null).getRootId());
        assertTrue(!"/".equals(service.onGetRoot("org.example.player", 12345, null).getRootId()));
    }
}
