/*
 * Runs a real sync against the local content server and reads the results back through
 * CacheManager and the default EventBus. An Updates subscriber collects the layout names announced
 * during the sync, and the article helper unwraps cached entries holding NativeContent. A second
 * test inserts an expired FileEntry row that points at a missing file. It then checks that the
 * date-based clean-up still removes the row.
 */
package com.lorvalor.rainbow.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheEntry;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.stubserver.WithContentServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sync started the way the app starts it fills the cache and DB from the local content server. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest extends WithContentServer {
    /**
     * Returns null both when nothing is cached for the URL and when the cached binary is another
     * type. A wait on it therefore ends only once the parsed article is stored.
     */
    private static NativeContent article(CacheManager cm, String id) {
        CacheEntry e = (CacheEntry) cm.get(server.articleUrl(id));
        return e != null && e.binary instanceof NativeContent ? (NativeContent) e.binary : null;
    }

    public static class Updates {
        /**
         * A copy-on-write list lets the test thread read the names while the event handler appends
         * to it, without locking.
         */
        final List<String> names = new java.util.concurrent.CopyOnWriteArrayList<>();

        /**
         * The default EventBus calls this by its onEvent name for each LayoutUpdateEvent, and
         * every name in the event is appended.
         */
        public void onEvent(com.lorvalor.rainbow.event.LayoutUpdateEvent e) {
            names.addAll(e.layoutsUpdatedList);
        }
    }

    @Test
    public void syncFillsSectionsLayoutsAndArticles() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        // Confirms the sections URL is built from the stub server's base URL before any sync
        // starts.
        assertEquals(server.baseUrl() + "/sections", app.getConfig().getSectionsServiceUrl());
        CacheManager cm = app.getCacheManager();
        Updates updates = new Updates();
        de.greenrobot.event.EventBus.getDefault().register(updates);
        app.mIsAppForeground = true;
        app.requestSingleSync(true, false);
        // Waits for both the world layout and article 6 before reading, since layouts and articles
        // arrive separately.
        waitForStillClock(() -> cm.getLayout("world") != null && article(cm, "6") != null);
        // Layout updates name each section by its id, the key its layout is cached under.
        waitForStillClock(() -> updates.names.contains("world"));
        assertTrue(updates.names.contains("topweb"));
        assertFalse(updates.names.contains("World"));
        List<Section> sections = cm.getRainbowToolSections();
        // The server serves two sections with Top Stories first. topweb then holds four articles,
        // with article 1 first.
        assertEquals(2, sections.size());
        assertEquals("Top Stories", sections.get(0).getName());
        SectionLayout top = cm.getLayout("topweb");
        assertNotNull(top);
        assertEquals(4, top.getArticles().size());
        assertEquals(server.articleUrl("1"), top.getArticles().get(0).getContentUrl());
        NativeContent first = article(cm, "1");
        assertNotNull(first);
        assertEquals("City opens new river park", first.getTitle());
        // More than five items shows the article body was split into its separate items.
        assertTrue(first.getItems().length > 5);
        assertNotNull(article(cm, "6"));
        assertTrue(server.requests.contains("/sections"));
        // Unregistered so the subscriber does not stay on the shared default bus after this test.
        de.greenrobot.event.EventBus.getDefault().unregister(updates);
    }

    /** The clean-up deletes an expired entry whose folder is already gone. */
    @Test
    public void expiredEntryWhoseFolderIsGoneIsCleanedUp() {
        RainbowApplication app = RainbowApplication.getInstance();
        String url = server.baseUrl() + "/images/gone.png";
        // The path lies in a gone folder under the cache dir that is never created. Both Date(0)
        // values put the entry before any later cutoff.
        String path = new java.io.File(app.getCacheDir(), "gone/gone.png").getPath();
        com.lorvalor.rainbow.database.FileEntry entry = new com.lorvalor.rainbow.database.FileEntry(
                com.lorvalor.rainbow.util.Utils.getHashCode(url), url, new java.util.Date(0), 0, path, 9, new java.util.Date(0), null, null);
        // The row is inserted straight into the FileEntry table and no file is written for it.
        CacheManager.getDb(app).insert("FileEntry", null, entry.getContentValues());
        // With a cutoff of now, the epoch-dated entry qualifies. Its row must be gone even though
        // its file and folder never existed.
        app.getCacheManager().deleteFileEntryAndFilesBeforeDate(new java.util.Date());
        assertNull(com.lorvalor.rainbow.util.Utils.getFileEntryNoBinary(url, CacheManager.getDb(app)));
    }
}
