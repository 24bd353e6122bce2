/*
 * Robolectric tests that drive the podcast feature against the stub content server. They cover an
 * article's podcast card, plays started directly through PodcastManager, and the service's browse
 * root. Setup builds a MusicService and answers bindService for it with its browser binder. It
 * also proxies the session's two binder interfaces, so commands from any controller reach the
 * session callback and metadata reaches the service's controller. Playback state is read back
 * through a new controller on the service's token, and the tests poll their conditions with
 * waitForStillClock.
 */
package com.evrerel.flagship.features.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evrerel.flagship.features.audio.config.PodcastConfig;
import com.evrerel.flagship.features.audio.config.PodcastEventListener;
import com.evrerel.flagship.features.audio.service.MusicService;
import com.evrerel.flagship.features.audio.views.PodcastArticleView;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.SingleNativeContentActivity;
import com.lorvalor.stubserver.WithContentServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The article's podcast card plays its episode through the app's music service; the player screen and the mini player show that episode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class PodcastPlaybackTest extends WithContentServer {
    /**
     * The service created in setup; session() reads state through its token, and the last test
     * asks it for browse roots.
     */
    private MusicService service;

    /** Each test is a fresh process: no podcast state of an earlier test; the system binds media browsers to MusicService. */
    @Before
    public void bindMusicService() throws Exception {
        // Nulls the singletons' static fields by reflection; each field name must match the one
        // the class declares, or ReflectionHelpers throws.
        ReflectionHelpers.setStaticField(PodcastManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(MediaSessionConnection.class, "instance", null);
        ReflectionHelpers.setStaticField(com.evrerel.flagship.features.audio.config.PodcastTracker.class, "instance", null);
        // Sets up Picasso's provider, from which Picasso takes its context, under the authority
        // given.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.lorvalor.rainbow.com.squareup.picasso");
        RainbowApplication app = RainbowApplication.getInstance();
        // The proxies can only be installed after create(), once the mediaSession and
        // mediaController fields hold the objects to patch.
        service = Robolectric.buildService(MusicService.class).create().get();
        actAsSessionService(service);
        // The binder is the one onBind returns for the media browser action, so a browser
        // connecting inside the app talks straight to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /**
     * Robolectric has no media session service. Like the system's, this one hands a controller's
     * commands (play, pause, seekTo...) to the session's callback and the session's metadata to the
     * service's own controller.
     */
    private static void actAsSessionService(MusicService service) throws Exception {
        // Unwraps the compat session to the framework MediaSession, whose token binder and own
        // binder are the two ends patched below.
        MediaSession session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(service, "mediaSession")).getMediaSession();
        // mCbStub is the session's callback stub, which receives each controller command here.
        Object callback = ReflectionHelpers.getField(session, "mCbStub");
        // own is the service's framework controller, the one that is told about metadata changes
        // below.
        MediaController own = (MediaController) ((MediaControllerCompat) ReflectionHelpers.getField(service, "mediaController")).getMediaController();
        // A controller call of n arguments is matched to the stub method named "on" plus the
        // call's name, ignoring case, that takes n+2 parameters. For example, a call (x, y)
        // becomes on…(x, pid, uid, y).
        intercept(session.getSessionToken(), "android.media.session.ISessionController", (m, a) -> {
            for (Method on : callback.getClass().getMethods()) {
                // A null argument array skips matching, so calls without arguments go to the real
                // binder; the first matching method wins.
                if (a != null && on.getName().equalsIgnoreCase("on" + m.getName()) && on.getParameterCount() == a.length + 2) {
                    Object[] args = new Object[a.length + 2];
                    args[0] = a[0];
                    args[1] = Process.myPid();
                    args[2] = Process.myUid();
                    // Shifts a[1..] to args[3..] after the inserted pid and uid; for a
                    // one-argument call this copies nothing.
                    System.arraycopy(a, 1, args, 3, a.length - 1);
                    on.invoke(callback, args);
                    return true;
                }
            }
            // Calls with no matching on-method fall through to the replaced binder.
            return false;
        });
        intercept(session, "android.media.session.ISession", (m, a) -> {
            // The call also goes on to the real binder, because the hook returns false; the
            // metadata is first pushed to own's callbacks.
            if (m.getName().equals("setMetadata")) shadowOf(own).executeOnMetadataChanged((MediaMetadata) a[0]);
            return false;
        });
    }

    /**
     * Returning true means the call is dealt with: the proxy returns null and the original binder
     * never sees it.
     */
    private interface Hook {
        boolean handled(Method m, Object[] a) throws Exception;
    }

    /** Puts a binder in owner.mBinder that offers each call to the hook, then to the binder it replaces. */
    private static void intercept(Object owner, String type, Hook hook) throws ClassNotFoundException {
        // The binder is captured before the field is replaced, so the proxy forwards to the
        // original and not to itself.
        Object binder = ReflectionHelpers.getField(owner, "mBinder");
        Class<?> c = Class.forName(type);
        // The proxy implements only the named interface. Because a handled call returns null, a
        // hook may claim only calls whose result is void or unused, since a primitive result
        // cannot be null.
        ReflectionHelpers.setField(owner, "mBinder", Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c},
                (p, m, a) -> hook.handled(m, a) ? null : m.invoke(binder, a)));
    }

    private PlaybackStateCompat session() {
        // Each call builds a new compat controller on the service's token; the state it returns
        // may be null, which sessionState handles.
        return new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState();
    }

    private int sessionState() {
        PlaybackStateCompat s = session();
        // A missing state reads as STATE_NONE, so wait conditions compare ints without a null
        // check.
        return s == null ? PlaybackStateCompat.STATE_NONE : s.getState();
    }

    /**
     * Searches depth-first, in pre-order, for the first view of the type, v itself included; it
     * returns null if there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View root, int id) {
        // The cast throws if the id names a view that is not a TextView, and a missing id throws
        // NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void podcastCardPlaysTheEpisodeAndPlayerScreenAndMiniPlayerShowIt() throws Exception {
        // The article served as 7 carries the podcast card that the wait below looks for.
        Intent open = new Intent(RainbowApplication.getInstance(), SingleNativeContentActivity.class)
                .putExtra(SingleNativeContentActivity.ContentURLExtraParam, server.articleUrl("7"));
        ActivityController<SingleNativeContentActivity> article = Robolectric.buildActivity(SingleNativeContentActivity.class, open).setup();
        View root = article.get().getWindow().getDecorView();
        // The card is added after the article content arrives, hence the wait before searching and
        // clicking.
        waitForStillClock(() -> find(root, PodcastArticleView.class) != null);
        find(root, PodcastArticleView.class).performClick();
        // One click both opens the player screen and starts playback; the recorded intent is
        // reused below to build that screen.
        Intent intent = shadowOf(article.get()).getNextStartedActivity();
        assertEquals(PodcastPlayerActivity.class.getName(), intent.getComponent().getClassName());
        waitForStillClock(() -> sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        // The episode is looked up under this path on the stub server before it plays.
        assertTrue(server.requests.contains("/audio-api/audio/sky-notes-1"));

        // Robolectric only records started activities, so the player screen is built by hand from
        // the recorded intent.
        PodcastPlayerActivity screen = Robolectric.buildActivity(PodcastPlayerActivity.class, intent).setup().get();
        waitForStillClock(() -> screen.findViewById(R.id.tv_podcast_player_episode_title) != null);
        assertEquals("The comet special", text(screen.getWindow().getDecorView(), R.id.tv_podcast_player_episode_title));
        assertEquals("Sky Notes", text(screen.getWindow().getDecorView(), R.id.tv_podcast_player_title));
        assertEquals("01:30", text(screen.getWindow().getDecorView(), R.id.tv_podcast_player_duration));
        RecyclerView links = screen.findViewById(R.id.rv_podcast_subscription_links);
        // The adapter's item count is checked, not the rows laid out.
        assertEquals(2, links.getAdapter().getItemCount());

        // A lifecycle pass and an idle main looper let the article screen react to playback that
        // began after it was resumed.
        article.pause().resume().postResume();
        shadowOf(Looper.getMainLooper()).idle();
        View mini = article.get().findViewById(com.lorvalor.rainbow.R.id.persistent_player_frame);
        assertEquals(View.VISIBLE, mini.getVisibility());
        // The ids hold the pairing the asserts expect: tv_podcast_persistent_title shows the
        // episode's title, and tv_podcast_persistent_episode_title shows the show's.
        assertEquals("The comet special", text(mini, R.id.tv_podcast_persistent_title));
        assertEquals("Sky Notes", text(mini, R.id.tv_podcast_persistent_episode_title));

        // Pause travels from the player's button through a controller to the session callback, the
        // path the setup proxies provide.
        screen.findViewById(R.id.exo_pause).performClick();
        assertTrue(waitForStillClock(() -> sessionState() == PlaybackStateCompat.STATE_PAUSED));
        android.widget.SeekBar seek = screen.findViewById(R.id.sb_podcast_player_seek);
        // Progress 500 is expected to come back as session position 500, so here one seek bar unit
        // equals one position unit.
        seek.setProgress(500);
        // The seek is sent from the stop-tracking callback, which is called here directly as when
        // a drag ends.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(waitForStillClock(() -> session().getPosition() == 500));
        screen.findViewById(R.id.exo_play).performClick();
        waitForStillClock(() -> sessionState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
    }

    /**
     * Starts playback directly through PodcastManager with only a media id and records what the
     * config's listener reports. Event types are kept as they are, except ON_PERCENTAGE_PLAYED,
     * which is replaced by its data, such as the byte 25. The list fills as callbacks arrive, so
     * callers wait on it.
     */
    private static List<Object> play(String mediaId) {
        List<Object> events = new ArrayList<>();
        PodcastEventListener listener = (type, data) -> events.add(type == PodcastEventListener.EventType.ON_PERCENTAGE_PLAYED ? data : type);
        PodcastManager.Companion.play(RainbowApplication.getInstance(), new PodcastConfig.Builder(mediaId, null, null).eventListener(listener).build());
        return events;
    }

    @Test
    public void playingToTheEndReportsEachQuarterOnceAndTheEndToTheConfigListener() throws Exception {
        List<Object> events = play("daily-brief-1");
        waitForStillClock(() -> sessionState() == PlaybackStateCompat.STATE_PLAYING);
        // Each 36-second step of the main looper clock moves playback across two more quarter
        // marks, according to the lists asserted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(36));
        waitForStillClock(() -> events.contains((byte) 50));
        // Whole lists are compared, not containment, so any repeated mark or extra event fails.
        assertEquals(Arrays.asList(PodcastEventListener.EventType.ON_PLAY_STARTED, (byte) 25, (byte) 50), events);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(36));
        waitForStillClock(() -> events.contains((byte) 100));
        // ON_PLAY_STARTED is not repeated, and 100 follows 75 as the last report.
        assertEquals(Arrays.asList(PodcastEventListener.EventType.ON_PLAY_STARTED, (byte) 25, (byte) 50, (byte) 75, (byte) 100), events);
    }

    @Test
    public void anEpisodeTheServerDoesNotKnowReportsAnErrorAndPlaysNothing() throws Exception {
        List<Object> events = play("no-such-episode");
        // Waits for both an event and some session state, so the failure has been reported and the
        // session has reacted.
        waitForStillClock(() -> !events.isEmpty() && sessionState() != PlaybackStateCompat.STATE_NONE);
        // Two more seconds let any late event arrive before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(PodcastEventListener.EventType.ON_ERROR, events.get(0));
        // Exactly one event, the error, with no play start and no percentage.
        assertEquals(1, events.size());
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertFalse(PodcastManager.getInstance().shouldPersistentPlayerBeVisible);
    }

    @Test
    public void theAppBrowsesTheCatalogueWhileAnUnknownCallerGetsAnEmptyRoot() {
        // Installs a second package with its own uid and signature, then asks the service for a
        // root as the app and as that package.
        RainbowApplication app = RainbowApplication.getInstance();
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "org.example.player";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 12345;
        other.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(other);
        // The app's own package and uid get the root id "/".
        assertEquals("/", service.onGetRoot(app.getPackageName(), android.os.Process.myUid(), null).getRootId());
        // getRootId is called on the result, so the service must return a root, not null, for the
        // unknown caller; only the id "/" is ruled out.
        assertTrue(!"/".equals(service.onGetRoot("org.example.player", 12345, null).getRootId()));
    }
}
