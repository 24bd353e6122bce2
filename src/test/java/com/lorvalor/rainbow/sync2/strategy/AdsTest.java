/*
 * Exercises ads end to end. A sync requests the ads bundle, and only after a second sync do ad
 * stubs appear in the topweb layout. The pager turns those stubs into AdFragment or
 * SponsoredContentFragment pages. Actions on those pages are stored as files under the ad
 * service's adstorage folder. flush backdates the files and runs AdPushThread once, which posts
 * them to the collector path where the stub server records the bodies. Bodies are URL-encoded, so
 * assertions decode them before looking for action strings and ids. The last test shows uploads
 * wait for the collector interval and keep their files meanwhile.
 */
package com.lorvalor.rainbow.sync2.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elberen.ad.module.AdConstants;
import com.elberen.ad.module.AdPushThread;
import com.elberen.ad.module.AdRequest;
import com.elberen.ad.module.adservice.AdService;
import com.elberen.ad.module.collect.CollectConfig;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.MainActivity;
import com.lorvalor.rainbow.fragments.AdFragment;
import com.lorvalor.rainbow.fragments.SponsoredContentFragment;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.views.ArticleFragmentAdapter;
import com.lorvalor.rainbow.views.ArticlesPagerAdapter;
import com.lorvalor.stubserver.WithContentServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Ads from the sync's ads bundle land in section layouts and the pager (native ones as sponsored articles); their events reach the collector. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends WithContentServer {
    /**
     * Returns true if any stub in the layout is an ad. A layout that is not cached yet counts as
     * having none, so waits can poll before the sync stores it.
     */
    private static boolean hasAd(SectionLayout l) {
        if (l == null) return false;
        for (NativeContentStub s : l.getArticles()) if (s instanceof AdContentStub) return true;
        return false;
    }

    private static List<String> collected() {
        // Bodies the stub server recorded for the collector path, or an empty list before the
        // first post, so callers can always take a size.
        List<String> bodies = server.posted.get("/adpush/ad-server-collector/collect");
        return bodies == null ? java.util.Collections.emptyList() : bodies;
    }

    private static void flush(RainbowApplication app) throws Exception {
        // Backdates each stored event file by a minute, then runs one upload pass on the calling
        // thread. The adstorage folder must already exist, because listFiles is iterated directly.
        for (File f : new File(app.getFilesDir(), "ad_service_dir_000/adstorage").listFiles()) f.setLastModified(f.lastModified() - 60000);
        new AdPushThread(app).run();
    }

    @Test
    public void syncInsertsAdsThePagerShowsThemAndTheirClicksReachTheCollector() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        File tags = new File(app.getFilesDir(), "ad_service_dir_000/adTags.json");
        // The tag file is written after startup, so the test waits for it. Its trimmed contents
        // must be exactly these tags, trailing comma included.
        assertTrue(waitFor(tags::exists));
        assertEquals("US,NoGeo,", new String(java.nio.file.Files.readAllBytes(tags.toPath())).trim());
        app.mIsAppForeground = true;
        app.requestSingleSync(true, false);
        // Waits for the bundle request, pauses a second, and syncs again. Only after that second
        // sync is an ad waited for in the layout.
        assertTrue(waitFor(() -> server.requests.contains("/ads/bundle-ads.zip")));
        Thread.sleep(1000);
        app.requestSingleSync(true, false);
        assertTrue(waitFor(() -> hasAd(app.getCacheManager().getLayout("topweb"))));
        List<NativeContentStub> top = app.getCacheManager().getLayout("topweb").getArticles();
        // Four articles plus one ad: the ad sits at index 3 and links to the concerts page, and
        // the world layout gets no ad.
        assertEquals(5, top.size());
        assertTrue(top.get(3) instanceof AdContentStub);
        assertEquals(server.baseUrl() + "/pages/concerts", ((AdContentStub) top.get(3)).getClickThruUrl());
        assertFalse(hasAd(app.getCacheManager().getLayout("world")));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The adapter is built on a bare FragmentActivity with the cached list and asked directly
        // for page 3, so MainActivity plays no part.
        ArticleFragmentAdapter pager = new ArticleFragmentAdapter(host.getSupportFragmentManager(), host);
        pager.setItems(top);
        Fragment page = pager.instantiateFragment(3, top.get(3));
        assertTrue(page instanceof AdFragment);
        // commitNow attaches the page synchronously, and the idle lets its views settle before the
        // list's first child is touched.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View ad = ((ViewGroup) page.getView().findViewById(com.lorvalor.rainbow.R.id.flowable_list)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, and the ad must start an
        // activity for its click-through URL.
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(server.baseUrl() + "/pages/concerts", shadowOf(host).getNextStartedActivity().getDataString());

        File store = new File(app.getFilesDir(), "ad_service_dir_000/adstorage");
        // The click is stored as exactly one file. Flushing posts one body with the click action
        // and c2, and the folder empties after the upload.
        assertTrue(waitFor(() -> store.list().length == 1));
        flush(app);
        assertTrue(waitFor(() -> collected().size() == 1));
        String body = java.net.URLDecoder.decode(collected().get(0), "UTF-8");
        assertTrue(body.contains("\"actionString\":\"click\""));
        assertTrue(body.contains("c2"));
        assertTrue(waitFor(() -> store.list().length == 0));
    }

    /**
     * Depth-first search for a TextView containing the text. isShown also requires every ancestor
     * to be visible, so hidden branches don't match.
     */
    private static boolean shows(View v, String s) {
        if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().toString().contains(s)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    @Test
    public void aNativeAdIsASponsoredArticlePageWhoseScrollEventsReachTheCollector() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        app.mIsAppForeground = true;
        // Makes the stub server put the sponsored ad first. The finally block restores the normal
        // order even if a wait fails.
        server.sponsoredAdFirst(true);
        try {
            app.requestSingleSync(true, false);
            assertTrue(waitFor(() -> server.requests.contains("/ads/bundle-ads.zip")));
            Thread.sleep(1000);
            app.requestSingleSync(true, false);
            assertTrue(waitFor(() -> hasAd(app.getCacheManager().getLayout("topweb"))));
        } finally {
            server.sponsoredAdFirst(false);
        }
        List<NativeContentStub> top = app.getCacheManager().getLayout("topweb").getArticles();
        AdContentStub sponsored = (AdContentStub) top.get(3);
        // This native ad carries a native content URL, here the sponsored article, which the pager
        // opens as a page.
        assertEquals(server.articleUrl("sponsored"), sponsored.getNativeContentUrl());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticleFragmentAdapter pager = new ArticleFragmentAdapter(host.getSupportFragmentManager(), host);
        pager.setItems(top);
        Fragment page = pager.instantiateFragment(3, sponsored);
        assertTrue(page instanceof SponsoredContentFragment);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The sponsored article loads after the page is attached, so the test waits until the
        // partner headline is shown.
        assertTrue(waitForStillClock(() -> shows(page.getView(), "Partner story: a weekend of open-air music")));
        View list = page.getView().findViewById(com.lorvalor.rainbow.R.id.flowable_list);
        long t = SystemClock.uptimeMillis();
        // A down at y 400, moves to 300 and then to 0, and an up spread over three seconds scroll
        // the list. Two event files should result, and both scroll actions with k3 go out in one
        // body.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, 50, 0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 50, 0, 0));

        File store = new File(app.getFilesDir(), "ad_service_dir_000/adstorage");
        assertTrue(waitFor(() -> store.list().length == 2));
        int sent = collected().size();
        flush(app);
        assertTrue(waitForStillClock(() -> collected().size() == sent + 1));
        String body = java.net.URLDecoder.decode(collected().get(sent), "UTF-8");
        assertTrue(body, body.contains("\"actionString\":\"fullscr_scroll_perc\"") && body.contains("\"actionString\":\"fullscr_scroll_comp_perc\""));
        assertTrue(body.contains("k3"));
    }

    private static int adPage(ArticlesPagerAdapter pager) {
        // Returns the index of the first ad in the pager's articles, or -1. The wait below needs
        // it above 0, so an ad at index 0 would not count.
        for (int i = 0; i < pager.articles.size(); i++) if (pager.articles.get(i) instanceof AdContentStub) return i;
        return -1;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletMovingThePagerToAnAdSendsItsViewToTheCollector() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        app.mIsAppForeground = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter is taken before syncing, and the wait polls its articles list until an ad
        // appears there.
        ArticlesPagerAdapter pager = (ArticlesPagerAdapter) main.getPager().getAdapter();
        app.requestSingleSync(true, false);
        assertTrue(waitFor(() -> server.requests.contains("/ads/bundle-ads.zip")));
        Thread.sleep(1000);
        app.requestSingleSync(true, false);
        assertTrue(waitFor(() -> adPage(pager) > 0));
        int page = adPage(pager);
        assertEquals("k2", ((AdContentStub) pager.articles.get(page)).getUniqueId().getCreativeId());
        File store = new File(app.getFilesDir(), "ad_service_dir_000/adstorage");
        // adstorage may not exist yet, so a missing folder counts as zero files. Moving to the ad
        // page must add at least one file.
        int stored = store.list() == null ? 0 : store.list().length;
        main.getPager().setCurrentItem(page);
        assertTrue(waitFor(() -> store.list().length > stored));
        int sent = collected().size();
        flush(app);
        assertTrue(waitFor(() -> collected().size() > sent));
        // All bodies posted since the flush are joined before decoding, so the view event is found
        // whichever body holds it.
        String body = java.net.URLDecoder.decode(String.join("", collected().subList(sent, collected().size())), "UTF-8");
        assertTrue(body, body.contains("\"actionString\":\"view\"") && body.contains("k2"));
    }

    private static void store(RainbowApplication app, File dir) throws Exception {
        // Stores one VIEW request through the ad service, then waits for exactly one more file in
        // the folder.
        int n = dir.list().length;
        AdRequest view = new AdRequest();
        view.setAction(AdRequest.Action.VIEW);
        AdService.adService.proc(app, view);
        assertTrue(waitFor(() -> dir.list().length == n + 1));
    }

    @Test
    public void uploadsWaitForTheCollectorIntervalAndKeepTheirFilesMeanwhile() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        File dir = new File(app.getFilesDir(), "ad_service_dir_000/adstorage");
        int sent = collected().size();
        store(app, dir);
        flush(app);
        // The first upload goes out at once and empties the folder.
        assertTrue(waitFor(() -> collected().size() == sent + 1 && dir.list().length == 0));
        store(app, dir);
        flush(app);
        Thread.sleep(1000);
        // A second flush straight after is held back: a second later no new body has arrived and
        // the file is still there.
        assertEquals(sent + 1, collected().size());
        assertEquals(1, dir.list().length);
        CollectConfig config = AdConstants.getCollectConfig(AdRequest.class.getName());
        // Setting the collector's last request time 16 minutes back lets the next flush upload the
        // kept file and empty the folder.
        config.setLastCollectorRequestTimeMillis(System.currentTimeMillis() - 16 * 60 * 1000);
        flush(app);
        assertTrue(waitFor(() -> collected().size() == sent + 2 && dir.list().length == 0));
    }
}
