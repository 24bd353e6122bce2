/*
 * Implements Volley's Cache and the app's ICacheManager on top of one SQLite metadata database and
 * private directories on disk. A cached response is a FileEntry row whose payload is either an
 * object stored in the row or a file under the web or images directory, and native content read
 * back is also kept in an in-memory LRU cache. Section layouts live in a concurrent map guarded by
 * a fair read/write lock; the map is filled from one persisted FileEntry on first access and
 * written back by writeLayoutToDb. Saved items, reading history, story read state and push
 * messages use their own tables, while the sync path adds manifests, content and media and later
 * reaps them by bundle or by age.
 */
package com.lorvalor.rainbow.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.database.CacheMetadataDb;
import com.lorvalor.rainbow.database.FileEntry;
import com.lorvalor.rainbow.database.NativeContentEntry;
import com.lorvalor.rainbow.database.UserPreferenceEntry;
import com.lorvalor.rainbow.database.WormholePushMessage;
import com.lorvalor.rainbow.model.BundleManifest;
import com.lorvalor.rainbow.model.HistoryItemNativeContentStub;
import com.lorvalor.rainbow.model.IndexModel;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.ResourceManifest;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.model.TopStoryNativeContentStub;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.gson.GsonValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The database helper is static and shared by every instance, while the layout map, the LRU cache
 * and the story read set belong to each instance. Each shared structure has its own guard:
 * DbHelperSync for the helper, layoutLock plus the layoutLoaded monitor for layouts, and static
 * lock objects for the two lazy caches.
 */
public class CacheManager implements Cache, ICacheManager {
    public static final String TAG = CacheManager.class.getSimpleName();

    private static final Pattern AssetUrlPattern = Pattern.compile("asset://(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * Monitor for creating DbHelper exactly once per process, whichever instance calls getDb
     * first.
     */
    private static final Object DbHelperSync = new Object();
    /**
     * Created lazily in getDb with the context of its first caller. Every later caller reuses it,
     * even one that passes a different context.
     */
    private static CacheMetadataDb DbHelper;
    public final Context _context;
    /**
     * Fair mode hands the lock out roughly in arrival order. This keeps the writers, which wait up
     * to two minutes, from being starved by the steady readers, which wait at most 400 ms.
     */
    private final ReadWriteLock layoutLock = new ReentrantReadWriteLock(/* use fair lock */true);

    /**
     * Read only through getLayoutsMap, which loads the persisted copy before the first access. The
     * concurrent map makes single operations thread-safe, and layoutLock keeps bulk reads and
     * writes consistent with each other.
     */
    private final Map<String, SectionLayout> newLayoutsMap = new ConcurrentHashMap<String, SectionLayout>();

    /**
     * Set after the first load attempt, even a failed one, so that load runs at most once per
     * instance. The object is also the monitor that serialises that load.
     */
    public final AtomicBoolean layoutLoaded = new AtomicBoolean(false);

    /**
     * Null until getStoryReadStateCache first runs. After that it holds the urls whose StoryState
     * row has state 1, wrapped as a synchronized set.
     */
    private Set<String> storyReadStateCache = null;
    /**
     * Static, so the lazy load of the story read set is serialised across every instance, not just
     * this one.
     */
    private static final Object storyReadStateCacheLock = new Object();

    /**
     * Maps a fullUrl to a count. The flush method adds each count to the popularity column of the
     * matching UserPreferenceEntry rows and then resets this field to null.
     */
    private HashMap<String, Integer> sectionPopularityCache = null;
    private static final Object sectionPopularityCacheLock = new Object();

    // keeps recently used native content in memory
    public ArticleLRUCache alc = new ArticleLRUCache(110);

    /**
     * @param context - can not be null
     */
    public CacheManager(Context context) {
        // Every database and file access below goes through _context, so a null context is
        // rejected here instead of failing on first use.
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        this._context = context;
    }

    //---------- Volley Cache Methods ----------//
    @Override
    public Cache.Entry get(String key) {
        // Uses loadLocalFiles = true, so an entry backed by a local file comes back with its bytes
        // read from disk.
        return get(key, true);
    }

    /**
     * Lookup order is asset URL, then the LRU memory cache, then the FileEntry row. A row counts
     * only if it holds an in-row binary of a type that allows one, or holds a non-empty local path
     * and no binary; any other row is deleted so the next request goes to the network. With
     * loadLocalFiles false the local file is not read here. A null key skips the asset check.
     */
    @Override
    public Cache.Entry get(String key, boolean loadLocalFiles) {
        Cache.Entry retval = null;
        if (key != null) {
            Matcher m = AssetUrlPattern.matcher(key);

            // An asset hit or miss returns at once and never touches the LRU cache or the
            // database; an asset that cannot be opened gives null.
            if (m.matches()) {
                InputStream is = null;
                try {
                    is = _context.getAssets().open(m.group(1));
                    byte[] data = IOUtils.toByteArray(is);
                    // The asset bytes are wrapped directly, and nothing is written to the database
                    // for assets.
                    retval = new AssetCacheEntry(data);
                } catch (IOException ex) {
                    retval = null;
                } finally {
                    IOUtils.closeQuietly(is);
                }

                return retval;
            }
        }

        // Any exception below is logged and the current retval is returned. A failure after retval
        // was set, for example while touching the row, still returns that entry.
        try {
            // check LRU memory cache
            NativeContent preFetchedLmt = alc.get(key);
            // An LRU hit skips reading the row, but the row is still touched below so its
            // last-touched time reflects this read.
            if (preFetchedLmt == null) {
                // query content from db if it is not in the LRU cache
                FileEntry entry = Utils.getFileEntry(key, getDb(_context));

                if (entry != null) {
                    // For example, a row of a binary-capable type with a stored object passes, and
                    // so does a row with a non-empty path and no binary. A binary-capable row
                    // whose object is null, or a row with neither path nor binary, fails and is
                    // deleted.
                    if ((FileEntry.hasBinaryContent(entry.getType()) && entry.getBinary() != null)
                            || (entry.getLocalFilePath() != null && !entry.getLocalFilePath().isEmpty() &&
                            entry.getBinary() == null)) {
                        CacheEntry cacheEntry = new CacheEntry(entry);
                        retval = cacheEntry;

                        //update fileEntryRow's field - last touched date
                        Utils.touchFileEntryRow(entry, getDb(_context));

                        // Only NativeContent objects go into the LRU cache, and only while
                        // RainbowApplication.sAllowLruCache is set. Other in-row objects are
                        // returned without caching them in memory.
                        if (entry.getBinary() instanceof NativeContent) {
                            if (RainbowApplication.sAllowLruCache) {
                                alc.put(key, (NativeContent) entry.getBinary());
                            }
                        } else {
                            // The file bytes are loaded only when asked for. A failed read is
                            // logged and no entry is returned, so the request goes to the network.
                            if (cacheEntry.responseHeaders.containsKey("LOCAL_FILE") && loadLocalFiles) {
                                FileInputStream is = null;

                                try {
                                    is = new FileInputStream(cacheEntry.responseHeaders.get("LOCAL_FILE"));
                                    cacheEntry.data = IOUtils.toByteArray(is);
                                } catch (Exception e) {
                                    RemoteLog.e("Exception while retrieving and caching  File key= " + key, _context);
                                    retval = null;
                                } finally {
                                    IOUtils.closeQuietly(is);
                                }
                            }
                        }
                    } else {
                        // this wasn't a valid entry, clear it from the system
                        Log.w(TAG, "Invalid cache entry found for \"" + key + "\".  Clearing and fetching from network.");
                        // Removes the invalid row through Utils.deleteEntry, and retval stays
                        // null, so Volley treats the key as a miss.
                        Utils.deleteEntry(entry, getDb(_context));
                    }
                }
            } else {
                // else fetch native content from Memory lru cache
                FileEntry entry = new FileEntry();
                entry.setType(8);
                entry.setBinary(preFetchedLmt);
                entry.setFullUrl(key);
                entry.setLastTouched(new Date());
                // add lmt info from preFetchedLmt to volley cacheEntry
                entry.lmt = preFetchedLmt.getLmt();

                // The new entry carries the lmt copied from the cached content, not a value read
                // from the database.
                CacheEntry cacheEntry = new CacheEntry(entry);
                retval = cacheEntry;

                //update fileEntryRow's field - last touched date
                Utils.touchFileEntryRow(entry, getDb(_context));
            }
        } catch (Exception e) {
            Log.w(TAG, "Got an exception while fetching cache item", e);
        }
        return retval;
    }

    /**
     * @param contentUrl - the content url for the content for which we want to get the NativeContentEntry
     */
    public NativeContentEntry getNativeContentEntry(String contentUrl) {

        // Matches the hash of the given url against the sourceHash column, which processData fills
        // from the content's sourceUrl. If several rows match, the last one read wins. Any error,
        // including a failed query, gives null.
        Cursor cursor = null;
        NativeContentEntry retval = null;
        try {
            // The hash is written into the SQL as a number; Locale.US keeps its digits ASCII
            // whatever the device locale is.
            cursor = getDb(_context).query("NativeContentEntry", NativeContentEntry.Columns,
                    String.format(Locale.US, "%s = %d", "sourceHash", Utils.getHashCode(contentUrl)), null, null, null, null);

            while (cursor.moveToNext()) {
                retval = new NativeContentEntry(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Got exceptions while trying to fetch nativeContent", e);
            retval = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retval;
    }

    /**
     * With saved false, deletes the row for this url with savedType 0 and reports true only when
     * exactly one row went. With saved true, copies the cached FileEntry into UserPreferenceEntry,
     * replacing any conflicting row. It returns false when the url has no FileEntry, when the
     * insert returns -1, or when anything throws.
     */
    public boolean updateSavedEntry(String url, String bundle, boolean saved) {

        try {
            if (saved == false) {
                // delete this entry from the saved metadata
                String[] deletionArgs = { url };
                String whereClause = String.format(Locale.US, "%s = ? AND %s = %d",
                        "fullUrl",
                        "savedType",
                        0);
                int numRows = getDb(_context).delete("UserPreferenceEntry", whereClause, deletionArgs);
                return numRows == 1;
            } else {
                // copy the existing file entry into the saved entries
                FileEntry fileEntry = Utils.getFileEntry(url, getDb(_context));

                if (fileEntry != null) {
                    // The bundle must be set before updateColors, which looks up the layout by
                    // this bundle name.
                    fileEntry.bundle = bundle;
                    // The colours are filled in only on this in-memory copy, so the saved row gets
                    // them but the FileEntry row is not rewritten here, unlike in
                    // updateHistoryEntry.
                    updateColors(fileEntry);
                    UserPreferenceEntry historyEntry = new UserPreferenceEntry(fileEntry.getHash(),
                            fileEntry.getFullUrl(), fileEntry.getLocalFilePath(),
                            fileEntry.getBinary(), 8,
                            0, 0, new Date());
                    long recVal = getDb(_context).insertWithOnConflict("UserPreferenceEntry", null, historyEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Rec val " + recVal);
                    }
                    return recVal != -1;
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("Error updating the saved state for \"%s\" to %s", url, saved));
            }
        }

        return false;
    }

    /**
     * Fills in the font and section colours from the layout of the entry's bundle, and only when
     * one of the two is missing. Both colours are then overwritten, even one that was already set.
     * It returns true only when it changed the content; a null entry, a non-NativeContent binary,
     * present colours or a missing layout give false. getLayout may wait up to 400 ms for the read
     * lock.
     */
    private boolean updateColors(FileEntry fe) {

        if (fe == null) {
            return false;
        }

        if (fe.getBinary() instanceof NativeContent) {
            NativeContent nc = (NativeContent) fe.getBinary();
            if (nc.getSectionColor() == null || nc.getFontColor() == null) {
                SectionLayout layout = getLayout(fe.bundle);
                if (layout != null) {
                    nc.setFontColor(layout.getFontColor());
                    nc.setSectionColor(layout.getBgcolor());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a pseudo-section from the UserPreferenceEntry rows with savedType equal to kind. Kind
     * 0 is labelled favorites and any other kind "by you". The first stub read also becomes the
     * lead story, and the query has no ORDER BY, so that is the first row SQLite returns. It
     * returns null when there are no rows or on any error.
     */
    public SectionLayout getSavedEntries(int kind) {
        SectionLayout layout = new SectionLayout();
        layout.setId(_context.getString(R.string.favorites));

        Cursor cursor = null;
        SectionLayout retVal = null;
        try {
            cursor = getDb(_context).query("UserPreferenceEntry",
                    UserPreferenceEntry.Columns,
                    String.format(Locale.US, "%s = %d", "savedType", kind),
                    null, null, null, null);

            List<NativeContentStub> nativeContentStubs = new ArrayList<>();
            TopStoryNativeContentStub topStoryNativeContentStub = new TopStoryNativeContentStub();
            while (cursor.moveToNext()) {

                // create a user preference entry
                UserPreferenceEntry fileEntry = new UserPreferenceEntry(cursor, false);
                // The stored object may be null, and each use below falls back to a default title
                // and a null source url in that case.
                NativeContent nativeContent = (NativeContent) fileEntry.getBinary();
                // create one ContentStub per stub
                NativeContentStub ncs = new NativeContentStub();
                ncs.setContentUrl(fileEntry.getFullUrl());
                ncs.setSourceUrl(nativeContent != null ? nativeContent.getSourceUrl() : null);
                ncs.setSectionId((kind == 0) ?
                        _context.getString(R.string.favorites) :
                        _context.getString(R.string.by_you));
                if (nativeContent != null) {
                    ncs.setTitle(nativeContent.getTitle());
                } else {
                    ncs.setTitle(_context.getString(R.string.favorites_default_title));
                }
                nativeContentStubs.add(ncs);
            }

            // create the top story stub
            if (nativeContentStubs.size() > 0) {
                NativeContentStub topStoryStub = nativeContentStubs.get(0);
                topStoryNativeContentStub.setContentUrl(topStoryStub.getContentUrl());
                topStoryNativeContentStub.setTitle(topStoryStub.getTitle());
                topStoryNativeContentStub.setSectionId(topStoryStub.getSectionId());
                layout.setLeadStory(topStoryNativeContentStub);
            } else {
                // no need to return an empty layout
                return null;
            }
            // The lead story is also the first element of this list, so it appears twice in the
            // layout.
            layout.setArticles(nativeContentStubs);

            layout.setName((kind == 0) ?
                    _context.getString(R.string.favorites) :
                    _context.getString(R.string.by_you));
            retVal = layout;
        } catch (Exception e) {
            Log.e(TAG, "Got exceptions while trying to fetch favorites", e);
            retVal = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Gets the most recently read history items.
     *
     * @param count maximum number of items, 1000 when not positive
     */
    public ArrayList<HistoryItemNativeContentStub> getLatestHistoryItems(int count) {

        // Reads reading-history rows with savedType 1, newest last_touched first, up to count
        // rows. On any error it returns null rather than an empty list, so callers must check for
        // null.
        Cursor curs = null;
        ArrayList<HistoryItemNativeContentStub> historyItemNativeContentStubs = null;

        try {
            // A non-positive count is replaced by 1000. For example, count 0 gives the SQL limit
            // "1000" and count 25 gives "25".
            String limitText = "" + ((count > 0) ? count : 1000);
            curs = getDb(_context).query("UserPreferenceEntryReadingHistory", UserPreferenceEntry.Columns, String.format(Locale.US, "%s = %d", "savedType", 1), null, null, null, "last_touched DESC", limitText);

            historyItemNativeContentStubs = new ArrayList<>();
            while (curs.moveToNext()) {

                // create a user preference entry
                UserPreferenceEntry fileEntry = new UserPreferenceEntry(curs, false);
                NativeContent nativeContent = (NativeContent) fileEntry.getBinary();

                // create one ContentStub per stub
                HistoryItemNativeContentStub historyItem = new HistoryItemNativeContentStub();
                historyItem.mUrl = fileEntry.getFullUrl();

                if (nativeContent != null) {
                    historyItem.mTitle = nativeContent.getTitle();
                } else {
                    // A row with no stored content gets the "by you" string as its title.
                    historyItem.mTitle = _context.getString(R.string.by_you);
                }

                historyItem.saveArticleDescription(nativeContent);

                // The last-read time is the row's last_touched, which updateHistoryEntry refreshes
                // each time the url is read again.
                historyItem.mLastReadDate = fileEntry.getLastTouched().getTime();
                historyItemNativeContentStubs.add(historyItem);
            }
        } catch (Exception e) {
            Log.e(TAG, "Got exceptions while trying to fetch history", e);
            historyItemNativeContentStubs = null;
        } finally {
            if (curs != null) {
                curs.close();
            }
        }

        return historyItemNativeContentStubs;
    }

    /**
     * Removes every saved row whatever its savedType; reading history is kept in a different table
     * and stays.
     */
    public void clearSavedTable() {
        // delete all entries from the saved metadata
        getDb(_context).delete("UserPreferenceEntry", null, null);
    }

    /**
     * If the url has no history row with savedType 1, a new one is built from the cached
     * FileEntry. Otherwise the existing row is touched. Both branches first fill missing colours
     * and write them back to FileEntry and the LRU cache. It returns false when the url has no
     * FileEntry or when anything throws.
     */
    public boolean updateHistoryEntry(String url, String bundle) {

        try {
            UserPreferenceEntry historyEntry = Utils.getUserPreferenceReadingHistoryFileEntry(url, getDb(_context));

            if (historyEntry == null || historyEntry.getSavedType() != 1) {
                FileEntry fileEntry = Utils.getFileEntry(url, getDb(_context));
                if (fileEntry != null) {
                    fileEntry.bundle = bundle;

                    updateColorsWithInsertToDb(url, fileEntry);

                    UserPreferenceEntry firstHistoryEntry = new UserPreferenceEntry(fileEntry.getHash(),
                            fileEntry.getFullUrl(), fileEntry.getLocalFilePath(),
                            fileEntry.getBinary(), 8,
                            1, 0, new Date());
                    long recVal = getDb(_context).insertWithOnConflict("UserPreferenceEntryReadingHistory", null, firstHistoryEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Rec val " + recVal);
                    }
                    // Flips the preference only after a successful insert, so a failed write does
                    // not show an empty history entry point.
                    if (recVal != -1) {
                        // The left menu adds its reading-history row only once this is set.
                        PrefUtils.setHasHistoryItems(_context, true);
                    }
                    return recVal != -1;
                }
            } else {
                // The existing history row is passed as the FileEntry to colour. The result,
                // whether colours were changed, is handed to the touch helper.
                boolean isSaved = updateColorsWithInsertToDb(url, historyEntry);
                // touch the existing history entry
                Utils.touchUserPreferenceHistoryEntryRow(historyEntry, getDb(_context), isSaved);

                return true;
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Error updating the history state for \"%s\"" + url);
            }
        }

        return false;
    }

    /**
     * This update the fe  with colors if colors is null or not available.
     *
     * @param entry FileEntry for updating the colors
     */
    private boolean updateColorsWithInsertToDb(String url, FileEntry entry) {
        // When colours were changed, the whole row is rewritten with REPLACE. The LRU copy is
        // refreshed so memory does not keep serving the copy without colours, and a
        // non-NativeContent object is dropped from the LRU cache instead. It returns false and
        // writes nothing when no colours changed.
        if (updateColors(entry)) {
            // update the colors in DB since the colors are set
            getDb(_context).insertWithOnConflict("FileEntry", null, entry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

            //store content in LRU cache
            if (entry.getBinary() instanceof NativeContent) {
                alc.put(url, (NativeContent) entry.getBinary());
            } else {
                alc.remove(url);
            }

            return true;
        }

        return false;
    }

    public boolean isSavedEntry(String url) {
        boolean retVal = false;
        // The array is only the bind argument for the url placeholder; nothing is deleted here.
        String[] deletionArgs = { url };
        String whereClause = String.format(Locale.US, "%s = ? AND %s = %d",
                "fullUrl",
                "savedType",
                0);
        Cursor curs = null;
        try {
            curs = getDb(_context).query("UserPreferenceEntry", UserPreferenceEntry.Columns,
                    whereClause, deletionArgs, null, null, null);

            // update the value with whatever is there in the cursor
            retVal = curs.getCount() > 0;
            curs.close();
        } finally {
            if (curs != null) {
                curs.close();
            }
        }
        return retVal;
    }

    public boolean isSavedAndEmptyEntry(String url) {
        boolean retVal = false;
        String[] deletionArgs = { url };
        // Same test as isSavedEntry, with the extra condition that the row's binary column is
        // NULL, meaning a saved row with no stored content.
        String whereClause = String.format(Locale.US, "%s = ? AND %s = %d AND %s IS NULL",
                "fullUrl",
                "savedType",
                0,
                "binary");
        Cursor curs = null;
        try {
            curs = getDb(_context).query("UserPreferenceEntry", UserPreferenceEntry.Columns,
                    whereClause, deletionArgs, null, null, null);

            // update the value with whatever is there in the cursor
            retVal = curs.getCount() > 0;
            curs.close();
        } finally {
            if (curs != null) {
                curs.close();
            }
        }
        return retVal;
    }


    @Override
    public void put(String key, Cache.Entry entry) {
        // if the key is null or it matches the asset url pattern
        //  no op - we don't support caching asset urls at this point
        if (key == null || AssetUrlPattern.matcher(key).matches()) {
            return;
        }
        // The existing row is loaded without its binary, since the update below either replaces
        // the binary or leaves the row file-backed.
        FileEntry fileEntry = Utils.getFileEntryNoBinary(key, getDb(_context));
        if (fileEntry == null) {
            // no entry yet, create one
            try {
                // Missing headers give a null content type, which getTypeFromContentType turns
                // into a type.
                String contentType = (entry.responseHeaders != null) ? entry.responseHeaders.get("Content-Type") : null;
                fileEntry = new FileEntry();
                int type = FileEntry.getTypeFromContentType(contentType);
                if (entry instanceof CacheEntry && ((CacheEntry) entry).binary != null) {
                    Object binary = ((CacheEntry) entry).binary;
                    if (binary instanceof NativeContent) {
                        // A NativeContent object forces type 8 whatever the Content-Type header
                        // says, and get uses that type to send it to the LRU cache.
                        type = 8;
                    }
                    fileEntry.setBinary(binary);
                } else {
                    File dir = getWebDir(_context);
                    // The file name is derived from the key and the type, so the same key with the
                    // same type always maps to the same file in the web directory.
                    String fileName = FileEntry.getFileNameFromKey(key, type);

                    //noinspection ConstantConditions
                    File newFile = new File(dir, fileName);
                    FileUtils.writeByteArrayToFile(newFile, entry.data);

                    String cannonicalLocalPath = newFile.getAbsolutePath();
                    fileEntry.setLocalFilePath(cannonicalLocalPath);
                }
                fileEntry.setFullUrl(key);
                fileEntry.setHash(Utils.getHashCode(key));
                // Volley's ttl is an absolute expiry time in milliseconds. Zero means there is no
                // expiry, and the current time is used instead.
                if (entry.ttl == 0) {
                    fileEntry.setLastTouched(new Date());
                } else {
                    fileEntry.setLastTouched(new Date(entry.ttl));
                }
                fileEntry.setType(type);

                // store the server date as lmt
                fileEntry.lmt = new Date(entry.serverDate);
                // The size is the length of the raw response bytes, even when the object, not the
                // bytes, is what gets stored.
                fileEntry.size = entry.data.length;
                long recVal = getDb(_context).insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Rec val " + recVal);
                }
            } catch (Exception e) {
                Log.e(TAG, "Got an exception while trying to add a new file entry to db", e);
            }
        } else {
            // else update the current data
            try {
                if (entry instanceof CacheEntry && ((CacheEntry) entry).binary != null) {
                    fileEntry.setBinary(((CacheEntry) entry).binary);
                    // An empty path marks the row as holding its payload in the database. Under
                    // get's validity rule such a row is then valid only while its binary is
                    // non-null.
                    fileEntry.setLocalFilePath(""); // binary is kept in the db, no local file
                } else {
                    // Reuses the path already recorded for the key, so an update overwrites the
                    // same file in place.
                    String localFullPath = fileEntry.getLocalFilePath();

                    File localFile = new File(localFullPath);
                    // overwrite the local file with the new data
                    FileUtils.writeByteArrayToFile(localFile, entry.data);

                    // Null data is recorded as size 0; writeByteArrayToFile runs with it on the
                    // line above.
                    fileEntry.size = (entry.data == null) ? 0 : entry.data.length;
                }

                if (entry.ttl == 0) {
                    fileEntry.setLastTouched(new Date());
                } else {
                    fileEntry.setLastTouched(new Date(entry.ttl));
                }
                // store the server date as lmt
                fileEntry.lmt = new Date(entry.serverDate);

                long recVal = getDb(_context).insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Rec val " + recVal);
                }
            } catch (Exception e) {
                Log.e(TAG, "Got an exception while trying to update a file entry " + key, e);
            }
        }
    }

    /** Stores a breaking-news push message in the WormholePushMessage table. */
    public void addWormholePushMessage(WormholePushMessage message) {
        // A row that conflicts with an existing one replaces it, so a repeated message overwrites
        // the earlier copy.
        ContentValues values = new ContentValues();
        values.put("content_url", message.getContentUrl());
        values.put("message", message.getMessage());
        values.put("type", message.getType());
        values.put("sequence", message.getSequence());
        values.put("expires", message.getExpires());
        values.put("published_timestamp", message.getPublishedTimestamp());
        values.put("action", message.getAction());
        values.put("title", message.getTitle());
        getDb(_context).insertWithOnConflict("WormholePushMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Starts a sync now, forced or not, outside the sync schedule. */
    public void startManually(boolean forced) {
        // Asks the application for one immediate sync; the second argument is fixed at false here.
        RainbowApplication.getInstance().requestSingleSync(forced, false);
    }

    /** Writes the section popularity counted in memory to the preference rows, then forgets it. */
    public void updateSectionPopularityInDatabaseIfNeeded() {
        // The map is swapped out under the lock and written to the database outside it. Counting
        // can then start a fresh map without waiting for the database.
        HashMap<String, Integer> counts;
        synchronized (sectionPopularityCacheLock) {
            counts = sectionPopularityCache;
            sectionPopularityCache = null;
        }
        if (counts == null || counts.isEmpty()) {
            return;
        }
        // Each entry adds its count to the popularity of the rows with that fullUrl; for example,
        // {"u": 3} adds 3 to the popularity of url "u". Keys with no matching row change nothing,
        // and the counts are already discarded either way.
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            getDb(_context).execSQL("UPDATE UserPreferenceEntry SET popularity = popularity + ? WHERE fullUrl = ?",
                    new Object[]{e.getValue(), e.getKey()});
        }
    }

    /**
     * Nothing to prepare here, because getDb opens the database on first use.
     */
    @Override
    public void initialize() {
        // the database opens on first use
    }

    /** Marks the entry stale (and expired with fullExpire) by clearing its last-touched time and lmt. */
    @Override
    public void invalidate(String key, boolean fullExpire) {
        // Dropping the LRU copy makes the next get read the row. A zero last_touched marks the row
        // as old. With fullExpire, lmt 0 also makes any positive index lmt look newer, so
        // determineDataEntriesToLoad will fetch the content again.
        alc.remove(key);
        ContentValues values = new ContentValues();
        values.put("last_touched", 0L);
        if (fullExpire) {
            values.put("lmt", 0L);
        }
        getDb(_context).update("FileEntry", values, "fullUrl = ?", new String[]{key});
    }

    @Override
    public void remove(String key) {
        // Clears the memory copy first, then deletes the row through Utils.deleteEntry when one
        // exists.
        alc.remove(key);
        FileEntry entry = Utils.getFileEntryNoBinary(key, getDb(_context));
        if (entry != null) {
            Utils.deleteEntry(entry, getDb(_context));
        }
    }

    @Override
    public void clear() {
        //we should also delete files associated with the db records
        int rows = getDb(_context).delete("FileEntry", "1", null);
        if (rows > 0) {
            File imageDir = getImageDir(_context);
            File webDir = getWebDir(_context);
            List<File> files = new ArrayList<File>();
            if (imageDir != null && imageDir.exists() && imageDir.isDirectory()) {
                //noinspection ConstantConditions
                files.addAll(Arrays.asList(imageDir.listFiles()));
            }
            if (webDir != null && webDir.exists() && webDir.isDirectory()) {
                //noinspection ConstantConditions
                files.addAll(Arrays.asList(webDir.listFiles()));
            }
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
        }

        // clear cache
        Map<String, SectionLayout> layoutsMap = getLayoutsMap();
        layoutsMap.clear();

        // Story states are cleared both in the table and in the in-memory read set, so
        // hasStoryState agrees with the database afterwards.
        getDb(_context).delete("StoryState", null, null);
        getStoryReadStateCache().clear();
    }

    //---------- Section/Bundle Layout Methods ----------//
    public static SQLiteDatabase getDb(Context context) {
        // Creating the helper and asking for the database are serialised together.
        // SQLiteOpenHelper keeps the opened database, so later calls reuse it.
        synchronized (DbHelperSync) {
            if (DbHelper == null) {
                DbHelper = new CacheMetadataDb(context, 30);
            }
            return DbHelper.getWritableDatabase();
        }
    }

    /**
     * Reports true, meaning empty, when the read lock is not obtained within updaterWaitInterval
     * milliseconds or when an exception occurs. Callers treat a busy map the same as an empty one.
     */
    public boolean isLayoutEmpty(int updaterWaitInterval) {
        boolean lockAcquired = false;
        boolean retVal = true;

        try {

            // max wait for locking the layout for read operations is updaterWaitInterval milliseconds
            lockAcquired = layoutLock.readLock().tryLock(updaterWaitInterval, TimeUnit.MILLISECONDS);
            if (lockAcquired) {
                retVal = getLayoutsMap().isEmpty();
            } else {
                Log.w(TAG, "Unable to get read lock for layout map to determine if empty, assuming it is");
            }
        } catch (Exception e) {
            Log.e(TAG, "Got an exception while trying to get a layout empty state", e);
        } finally {
            if (lockAcquired) {
                layoutLock.readLock().unlock();
            }
        }

        return retVal;
    }

    /**
     * Names with no layout, or whose lookup timed out, are skipped. Each name takes the read lock
     * separately, so a writer running between lookups can leave the list mixing old and new
     * layouts.
     */
    @Override
    public List<SectionLayout> getLayouts(Iterable<String> names) {
        List<SectionLayout> retval = new ArrayList<SectionLayout>();
        SectionLayout temp;
        for (String name : names) {
            temp = getLayout(name);
            if (temp != null) {
                retval.add(temp);
            }
        }

        return retval;
    }

    /**
     * Returns a copy made with the SectionLayout copy constructor, so callers can change it
     * without touching the shared map. It returns null when the section is absent, when the read
     * lock is not obtained within 400 ms, or when the lookup throws; a null key makes the
     * ConcurrentHashMap lookup throw, which is caught here.
     */
    public SectionLayout getLayout(String section) {
        SectionLayout retval = null;

        boolean lockAcquired = false;

        try {
            // max wait for locking the layout for read operations is 400 milliseconds
            lockAcquired = layoutLock.readLock().tryLock(400, TimeUnit.MILLISECONDS);

            if (lockAcquired) {
                retval = getLayoutsMap().get(section);
            } else {
                Log.w(TAG, "Unable to get read lock for layout map, not able to get specific layout for section [" + section + "]");
            }
        } catch (Exception e) {
            Log.e(TAG, "Got an exception while trying to get a single layout", e);
        } finally {
            if (lockAcquired) {
                layoutLock.readLock().unlock();
            }
        }

        // return a copy of the layout
        return (retval != null) ? new SectionLayout(retval) : retval;
    }

    /**
     * Copies every layout under one read lock, so the list reflects a single state of the map. On
     * a timeout the result is an empty list, which looks the same as having no layouts.
     */
    public List<SectionLayout> getAllLayoutsHelper() {
        List<SectionLayout> retval = new ArrayList<SectionLayout>();
        boolean lockAcquired = false;
        try {
            // getting the list should only take as long as deep copying the layouts, which should be quick.
            lockAcquired = layoutLock.readLock().tryLock(400, TimeUnit.MILLISECONDS);

            if (lockAcquired) {
                SectionLayout layout;
                for (Map.Entry<String, SectionLayout> entry : getLayoutsMap().entrySet()) {
                    layout = entry.getValue();
                    if (layout != null) {
                        layout = new SectionLayout(layout);

                    }
                    retval.add(layout);
                }
            } else {
                Log.w(TAG, "Unable to get read lock for layout map, not able to get all layouts");
            }
        } catch (Exception e) {
            Log.e(TAG, "Got an exception while trying to get a all the layouts in helper", e);
        } finally {
            if (lockAcquired) {
                layoutLock.readLock().unlock();
            }
        }

        return retval;
    }

    /**
     * The layout is stored as passed in, not copied, and it is not persisted until writeLayoutToDb
     * runs. If the write lock is not obtained within two minutes the update is dropped and only
     * logged.
     */
    @Override
    public void putLayoutIntoMap(String name, SectionLayout layout) {
        Log.d(TAG, "putLayoutIntoMap " + name);
        boolean lockAcquired = false;
        try {
            // wait up to two minutes for the write lock
            lockAcquired = layoutLock.writeLock().tryLock(2, TimeUnit.MINUTES);
            if (lockAcquired) {
                getLayoutsMap().put(name, layout);
            } else {
                Log.e(TAG, "Unable to get write lock for layout map, not able to update single layout", new RuntimeException());
            }
        } catch (Exception e) {
            Log.e(TAG, "Got an exception while trying to add a layout", e);
        } finally {
            if (lockAcquired) {
                layoutLock.writeLock().unlock();
            }
        }
    }

    /**
     * Merges into the existing map, so layouts whose names are absent from layoutMap stay. A
     * timeout drops the whole batch.
     */
    @Override
    public void putLayoutsIntoMap(Map<String, SectionLayout> layoutMap) {
        boolean lockAcquired = false;
        try {
            // wait up to two minutes for the write lock
            lockAcquired = layoutLock.writeLock().tryLock(2, TimeUnit.MINUTES);
            if (lockAcquired) {
                getLayoutsMap().putAll(layoutMap);
            } else {
                Log.e(TAG, "Unable to get write lock for layout map, not able to update layouts", new RuntimeException());
            }
        } catch (Exception e) {
            Log.e(TAG, "Got an exception while trying to update multiple layouts", e);
        } finally {
            if (lockAcquired) {
                layoutLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void removeLayoutsFromMap(Collection<String> sectionNamesToRemove) {
        // A null or empty collection returns before taking any lock.
        if (sectionNamesToRemove == null || sectionNamesToRemove.isEmpty()) {
            return;
        }

        boolean lockAcquired = false;

        try {
            // wait up to two minutes for the write lock
            lockAcquired = layoutLock.writeLock().tryLock(2, TimeUnit.MINUTES);

            if (lockAcquired) {
                // Besides the write lock, this synchronizes on the map object itself while
                // removing the names one by one.
                synchronized (getLayoutsMap()) {
                    for (String stale : sectionNamesToRemove) {
                        getLayoutsMap().remove(stale);
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception while trying to remove layouts from map", e);
        } finally {
            if (lockAcquired) {
                layoutLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void writeLayoutToDb() {
        boolean lockAcquired = false;

        try {
            // wait up to one minute for the read lock
            lockAcquired = layoutLock.readLock().tryLock(1, TimeUnit.MINUTES);

            if (lockAcquired) {
                // persist the whole layout map as a single file entry
                FileEntry fileEntry = new FileEntry();
                // The whole map is stored as the binary of one row under this fixed url, with type
                // 11, replacing the earlier copy. getLayoutsMap reads that url back.
                fileEntry.setFullUrl("layoutMapHopeFullyNoOneUsesThisUrl.json");
                fileEntry.setHash(Utils.getHashCode("layoutMapHopeFullyNoOneUsesThisUrl.json"));
                fileEntry.setLastTouched(new Date());
                fileEntry.setType(11);
                fileEntry.lmt = new Date();
                fileEntry.setLocalFilePath("");
                fileEntry.setBinary(getLayoutsMap());

                getDb(_context).insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                Log.e(TAG, "Unable to get write lock for layout map, not able to persist layout changes to db", new RuntimeException());
            }
        } catch (Exception e) {
            Log.e(TAG, "Got an exception while trying to write layouts to db", e);
        } finally {
            if (lockAcquired) {
                layoutLock.readLock().unlock();
            }
        }
    }

    /**
     * The first call per instance loads the persisted map while holding the layoutLoaded monitor,
     * touching that row. If the row exists but has no binary, it calls flushManifests, which
     * deletes the super json, manifest and layout map rows. Load errors are logged, and the flag
     * is set anyway, so a failed load is not retried. Callers usually hold layoutLock already, so
     * the first load runs under that lock.
     */
    private Map<String, SectionLayout> getLayoutsMap() {
        synchronized (layoutLoaded) {
            if (!layoutLoaded.get()) {
                try {
                    FileEntry layoutMapFileEntry = Utils.getFileEntry("layoutMapHopeFullyNoOneUsesThisUrl.json", getDb(_context));

                    // note this is called in synchronized -- should be relatively quick still
                    if (layoutMapFileEntry != null && layoutMapFileEntry.getBinary() != null) {

                        //update fileEntryRow's field - last touched date
                        Utils.touchFileEntryRow(layoutMapFileEntry, getDb(_context));
                        //noinspection unchecked
                        newLayoutsMap.putAll((Map<String, SectionLayout>) layoutMapFileEntry.getBinary());
                    } else if (layoutMapFileEntry != null) {
                        // flush the manifests so they get fetched again
                        Log.e(TAG, "Layout file binary is null. Going to delete all the super.json's and will cause a refresh");
                        flushManifests();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Got an exception while trying to load layouts from db", e);
                } finally {
                    layoutLoaded.set(true);
                }
            }
        }
        // the first caller loads the layouts from the DB
        return newLayoutsMap;
    }

    /**
     * Gets the story read state cache.
     *
     * @return the story read state cache
     */
    public Set<String> getStoryReadStateCache() {
        // The first call reads every StoryState url with state 1 into a set and then wraps it with
        // Collections.synchronizedSet. Later calls return that same set object.
        synchronized (storyReadStateCacheLock) {
            if (storyReadStateCache == null) {
                storyReadStateCache = new HashSet<>();
                Cursor curs = null;
                try {
                    // The state value 1 is written straight into the SQL text; only the url column
                    // is read.
                    curs = getDb(_context).query("StoryState", new String[] {"url"}, String.format(Locale.US, "%s = %s", "state", 1), null, null, null, null);
                    while (curs.moveToNext()) {
                        storyReadStateCache.add(curs.getString(0));
                    }
                } finally {
                    if (curs != null) {
                        curs.close();
                    }
                }
                storyReadStateCache = Collections.synchronizedSet(storyReadStateCache);
            }
        }
        return storyReadStateCache;
    }

    /**
     * Check to see if the given story state exists.
     *
     * @param url   url of story
     * @param state the story state to look for
     * @return true if a story state entry exists for the given url, else false
     */
    public boolean hasStoryState(String url, int state) {
        boolean retVal = false;
        // Read state, value 1, is answered from the in-memory set. Any other state runs a count
        // query; for example, state 2 becomes "Select count(*) from StoryState where url = ? AND
        // state = 2" with the url bound.
        if (state == 1) {
            return getStoryReadStateCache().contains(url);
        } else {
            Cursor cursor = null;
            try {
                cursor = getDb(_context).rawQuery(String.format(Locale.US, "Select count(*) from %s where %s = ? AND %s = %s", "StoryState", "url", "state", state), new String[] {url});
                // A count query returns exactly one row, and the result is true only when that
                // count is above zero.
                if (cursor.getCount() > 0 && cursor.moveToNext()) {
                    retVal = cursor.getInt(0) > 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return retVal;
    }

    /**
     * Delete old story state entries.
     *
     * @param date entries updated before this time are deleted
     */
    @Override
    public void purgeOldStoryStates(long date) {
        // A synchronizedSet uses itself as its lock, so holding its monitor keeps other set
        // operations out while the old read urls are removed.
        synchronized (getStoryReadStateCache()) {
            // date is in epoch milliseconds, matching the log message below. Only rows with state
            // 1 are read here, because those are the ones mirrored in memory.
            Cursor curs = getDb(_context).query("StoryState", new String[] {"url"}, "state = 1 AND updatedDate < " + date, null, null, null, null);
            try {
                while (curs.moveToNext()) {
                    getStoryReadStateCache().remove(curs.getString(0));
                }
            } finally {
                curs.close();
            }
        }
        // This delete covers rows of every state older than date, not only the read rows removed
        // from memory above.
        int recordsDeleted = getDb(_context).delete("StoryState", "updatedDate < " + date, null);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(Locale.US, "Deleted %s records that were before %s", recordsDeleted, new Date(date)));
        }
    }

    //----------  Data Retrieval Methods ----------//
    @Override
    public double removeGarbage() {

        // Walks the direct children of the web and images directories and looks up each one in
        // FileEntry by its path. A child with no row is deleted, and so is a plain file with a row
        // that is over 20 MB. A directory has its direct children deleted and then itself. The
        // total in MB of every child visited is returned, deleted or not.
        Cursor currCursor = null;
        SQLiteDatabase db = CacheManager.getDb(_context);
        String[] filePathSelects = {"hash", "type"};
        String[] selectArgs = new String[1];
        File[] parents = {getWebDir(_context), getImageDir(_context)};
        double retval = 0;

        for (File parent : parents) {

            if (parent == null) {
                continue;
            }

            String filePathClause = "localFilePath=?";
            File[] files = parent.listFiles();
            String filePath = null;
            String filePathSize = null;
            for (File file : files) {

                // Matched against localFilePath as a plain string. A file is found only if its row
                // stored the same path string.
                selectArgs[0] = file.getPath();

                currCursor = db.query("FileEntry", filePathSelects, filePathClause, selectArgs, null, null, null, "1");
                double sizeInMb = 0;
                try {
                    // Bytes are converted to MB by dividing by 1024 * 1024. For example, 31457280
                    // bytes gives 30.0 MB, over the 20 MB limit.
                    sizeInMb = (double) file.length() / (1024 * 1024);
                    boolean found = currCursor.moveToFirst();
                    boolean corrupted = found && sizeInMb > 20 && !file.isDirectory();
                    if (corrupted) {
                        Log.e(TAG, "Found a corrupted image : " + currCursor.getString(0));
                    }
                    if ((!found || corrupted) && file.exists()) {
                        if (file.isDirectory()) {
                            for (File subFile : file.listFiles()) {
                                filePath = subFile.getAbsolutePath();
                                // For a directory, each deleted child's size is added to the
                                // directory's own length, and the total is counted in retval.
                                sizeInMb += subFile.length() / (1024.0 * 1024.0);
                                filePathSize = com.evrerel.util.FileUtils.inMb(subFile.length());
                                subFile.delete();
                            }
                            file.delete();
                        } else {
                            filePath = file.getAbsolutePath();
                            filePathSize = com.evrerel.util.FileUtils.inMb(file.length());
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    // A failed deletion is reported with the last path and size recorded, and the
                    // loop goes on to the next file.
                    RemoteLog.e("Exception deleting Filepath=" + filePath + ", ->" + filePathSize + " : " + e, _context);
                }
                finally {
                    currCursor.close();
                }
                // the size of every visited file is counted, deleted or not
                retval += sizeInMb;
            }
        }

        return retval;
    }

    @Override
    public List<SuperJson> getSuperJson() {
        SQLiteDatabase db = CacheManager.getDb(_context);
        // Reads every row of the SuperJson type. A row whose stored object is null adds a null
        // element to the list.
        List<FileEntry> entry = Utils.getFileEntries(String.format(Locale.US, "%s = %d", "type", FileEntry.SuperJson), null, false, db);
        List<SuperJson> retval = new ArrayList<SuperJson>();
        //noinspection unchecked
        for (FileEntry fe : entry) {
            retval.add((SuperJson) fe.getBinary());
        }
        return retval;
    }

    @Override
    public List<Section> getRainbowToolSections() {
        SQLiteDatabase db = CacheManager.getDb(_context);
        List<Section> retVal = null;
        try {
            // Reads the rows of type 13, the type insertRainbowToolSections writes. If there are
            // several, the last one read wins; with none the result is null.
            List<FileEntry> entry = Utils.getFileEntries(String.format(Locale.US, "%s = %d", "type", 13), null, false, db);

            //noinspection unchecked
            for (FileEntry fe : entry) {
                retVal = (ArrayList<Section>) fe.getBinary();
            }
        } catch (IncompatibleClassChangeError e) {
            Log.e(TAG, "getRainbowToolSections", e);
            // report instead of crashing
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return retVal;
    }

    //----------  Utility Methods ----------//
    /**
     * Gets the web dir.
     *
     * @param context the context
     * @return the web dir
     */
    private static File getWebDir(Context context) {
        // The web subdirectory of the target dir, created if missing. retval is set before
        // forceMkdir, so even when creation fails the File is returned, not null.
        File superD = getTargetDir(context);
        File retval = null;
        try {
            retval = new File(superD, "web");
            FileUtils.forceMkdir(retval);
        } catch (IOException e) {
            Log.e(TAG, "Failed to make webDir", e);
        }
        return retval;
    }

    /**
     * Gets the image dir.
     *
     * @param context the context
     * @return the image dir
     */
    private static File getImageDir(Context context) {
        // The images subdirectory, which holds the media written by processMedia. It is created
        // the same way and returns the File even if mkdir fails.
        File superD = getTargetDir(context);
        File retval = null;
        try {
            retval = new File(superD, "images");
            FileUtils.forceMkdir(retval);
        } catch (IOException e) {
            Log.e(TAG, "Failed to make imageDir", e);
        }
        return retval;
    }

    /**
     * Gets the zip target dir.
     *
     * @param context the context
     * @return the zip target dir
     */
    public static File getZipTargetDir(Context context) {
        // The zips subdirectory of the target dir. clearAllAppData empties it and counts its
        // success.
        File superD = getTargetDir(context);
        File retval = null;
        try {
            retval = new File(superD, "zips");
            FileUtils.forceMkdir(retval);
        } catch (IOException e) {
            Log.e(TAG, "Failed to make targetDir", e);
        }
        return retval;
    }

    /**
     * Gets the drabebex working dir
     *
     * @param context the context
     * @return the drabebex working dir
     */
    public static File getZipDrabebexTargetDir(Context context) {
        // The zsynctmp subdirectory, created on demand; clearAllAppData also empties it.
        File superD = getTargetDir(context);
        File retval = null;
        try {
            retval = new File(superD, "zsynctmp");
            FileUtils.forceMkdir(retval);
        } catch (IOException e) {
            Log.e(TAG, "Failed to make zipSyncTargetDir", e);
        }
        return retval;
    }


    /**
     * Gets the target dir.
     *
     * @param context the context
     * @return the target dir
     */
    public static File getTargetDir(Context context) {
        // Context.getDir creates the private directory if needed, so forceMkdir normally does
        // nothing here.
        File targetDir = context.getDir("localfiles", Context.MODE_PRIVATE);
        try {
            FileUtils.forceMkdir(targetDir);
        } catch (IOException e) {
            Log.e(TAG, "Failed to make targetDir", e);
        }
        return targetDir;
    }

    //----------  Purge Methods ----------//
    /**
     * Deletes the super json, manifest and layout map entries -- always returns 0.
     */
    private int flushManifests() {
        //flush lmt storage
        flushBundleFreeData();
        // First clears the store returned by Utils.getLmtStorage. It then deletes, one fullUrl at
        // a time, every row of the SuperJson, Manifest and LayoutMap types. Any exception falls
        // back to flushAllData, which removes every row and cached file.
        try {
            List<FileEntry> sj = getFileEntryByType(FileEntry.SuperJson, CacheManager.getDb(_context), false);
            for (FileEntry a : sj) {
                deleteEntry(a);
            }
            sj = getFileEntryByType(FileEntry.Manifest, CacheManager.getDb(_context), false);
            for (FileEntry a : sj) {
                deleteEntry(a);
            }
            sj = getFileEntryByType(FileEntry.LayoutMap, CacheManager.getDb(_context), false);
            for (FileEntry a : sj) {
                deleteEntry(a);
            }


        } catch (Exception e) {
            flushAllData();
        }

        return 0;
    }

    /**
     * Flush all data -- returns the number of records deleted.
     */
    @Override
    public int flushAllData() {
        // clear out lmt's storage
        flushBundleFreeData();

        // Clears the lmt store first. It then deletes every FileEntry row and empties the images
        // and web directories, and each step runs even if the one before it failed. It returns the
        // number of rows deleted, or 0 if that delete failed. The LRU cache and the in-memory
        // layouts are left as they are.
        int deletedRowsCount = 0;
        try {
            deletedRowsCount = getDb(_context).delete("FileEntry", null, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while clearing db", e);
        }

        try {
            FileUtils.cleanDirectory(getImageDir(_context));
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred while cleaning image dir", e);
        }

        try {
            FileUtils.cleanDirectory(getWebDir(_context));
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred while clearing web directory", e);
        }

        return deletedRowsCount;
    }

    /**
     * Runs flushAllData, then flushManifests, then empties the two zip directories. The result is
     * true only when both directories were cleaned; failures in the two flushes do not affect it.
     */
    public boolean clearAllAppData() {
        // clear out db and files
        this.flushAllData();
        // clears out superjson and related metadata records
        this.flushManifests();
        boolean retVal = false;
        try {
            FileUtils.cleanDirectory(getZipTargetDir(_context));
            retVal = true;
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred while cleaning image dir", e);
            retVal = false;
        }

        try {
            FileUtils.cleanDirectory(getZipDrabebexTargetDir(_context));
        } catch (IOException e) {
            retVal = false;
            Log.e(TAG, "Exception occurred while cleaning image dir", e);
        }

        return retVal;
    }

    private int deleteEntry(FileEntry fileEntry) {
        // Removes every FileEntry row with this fullUrl and returns how many went. Local files are
        // not touched; deleteFileEntryAndFiles handles those.
        String table = "FileEntry";
        String whereClause = String.format(Locale.US, "%s = ?", "fullUrl");
        String[] whereArgs = new String[] {fileEntry.getFullUrl()};
        return getDb(_context).delete(table, whereClause, whereArgs);
    }

    private static List<FileEntry> getFileEntryByType(int type, SQLiteDatabase db, boolean latestFirst) {
        // Passes the negation of latestFirst as the third argument of Utils.getFileEntries. Every
        // call in this class passes false.
        String selection = String.format(Locale.US, "%s = %d", "type", type);
        return Utils.getFileEntries(selection, null, !latestFirst, db);
    }

    //----------  Reaper Methods ----------//
    @Override
    public double reapSections(Collection<String> sectionIds) {
        // remove the layouts from memory
        removeLayoutsFromMap(sectionIds);

        // The trimmed layout map is persisted before any content rows are deleted. writeLayoutToDb
        // runs even when sectionIds is null or empty and nothing was removed.
        writeLayoutToDb();

        double deletedDataSize = 0d;

        // now we want to make sure we delete that bundle and all the references to individual elements
        List<FileEntry> oldRecords;
        if (sectionIds == null || sectionIds.isEmpty()) {
            oldRecords = Collections.emptyList();
        } else {
            // One placeholder per id; for example, ids {"a","b"} give "bundle IN (?,?)" with args
            // ["a","b"].
            String[] args = new String[sectionIds.size()];

            StringBuilder select = new StringBuilder();
            select.append("bundle IN (");

            boolean first = true;
            int i = 0;
            for (String section : sectionIds) {
                if (first) {
                    first = false;
                } else {
                    select.append(",");
                }

                select.append("?");
                args[i++] = section;
            }

            select.append(")");
            oldRecords = Utils.getFileEntries(select.toString(), args, true, getDb(_context));
        }
        // Each row of the reaped bundles loses its files, its FileEntry row and its
        // NativeContentEntry rows, and the MB freed are summed.
        for (FileEntry record : oldRecords) {
            deletedDataSize += deleteFileEntryAndFiles(record);
        }

        return deletedDataSize;
    }

    @Override
    public double deleteFileEntryAndFilesBeforeDate(Date expirationDate) {
        // The rows older than expirationDate are loaded without their binaries, since only paths,
        // types and urls are needed to delete them.
        List<FileEntry> oldRecords = Utils.getFileEntryBeforeDateNoBinary(expirationDate, getDb(_context));

        double deletedDataSize = 0d;
        if (oldRecords == null || oldRecords.isEmpty()) {
            Log.d("Syncer2", "no files to be deleted at this time");
            return deletedDataSize;
        }

        Log.d("Syncer2", "count of older files to be deleted is " + oldRecords.size());
        for (FileEntry record : oldRecords) {
            deletedDataSize += deleteFileEntryAndFiles(record);
        }

        return deletedDataSize;
    }

    //---------- Sync Methods ----------//
    @Override
    public void clearSuperJsons() {
        // Removes every SuperJson row in one statement. The type constant is written into the SQL
        // as a number.
        String s = String.format(Locale.US, "DELETE FROM %s WHERE %s = %d", "FileEntry", "type", FileEntry.SuperJson);
        SQLiteDatabase db = CacheManager.getDb(_context);
        db.execSQL(s);
    }

    @Override
    public void insertSuperJson(SuperJson superJson, String key, long lastModifiedDate) {
        SQLiteDatabase db = CacheManager.getDb(_context);
        // The row is keyed by the hash of key. REPLACE lets a new copy take the place of an older
        // one for the same key.
        Long hash = Utils.getHashCode(key);
        FileEntry fileEntry = new FileEntry(hash, key, new Date(), lastModifiedDate, "", FileEntry.SuperJson, new Date(), superJson, null);
        db.insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void insertRainbowToolSections(List<Section> sectionList, String key) {
        SQLiteDatabase db = CacheManager.getDb(_context);
        Long hash = Utils.getHashCode(key);
        // Uses type 13, the type getRainbowToolSections reads, with 0 as the lastModifiedDate
        // argument. The section list is stored as the row's object.
        FileEntry fileEntry = new FileEntry(hash, key, new Date(), 0L, "", 13, new Date(System.currentTimeMillis()), sectionList, null);
        long rval = db.insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        System.out.print(rval);
    }

    @Override
    public BundleManifest getBundleManifest(String url) {
        // Uses the first row found for this url. The method returns null when there is no row or
        // its object is null, and otherwise casts the object to BundleManifest.
        SQLiteDatabase db = CacheManager.getDb(_context);
        String manifestQuery = String.format(Locale.US, "%s = ?", "fullUrl");
        String[] manifestQueryArgs = new String[] {url};
        List<FileEntry> manifests = Utils.getFileEntries(manifestQuery, manifestQueryArgs, false, db);
        FileEntry manifestFE = manifests.isEmpty() ? null : manifests.get(0);
        return (manifestFE == null || manifestFE.getBinary() == null) ? null : (BundleManifest) manifestFE.getBinary();
    }

    @Override
    public void processImage(ZipFile zipFile, ResourceManifest element, String current) {
        // Images and videos share processMedia and are both written under the images directory;
        // only the stored type differs.
        processMedia(zipFile, element, current, FileEntry.Image);
    }

    @Override
    public void processVideo(ZipFile zipFile, ResourceManifest element, String current) {
        processMedia(zipFile, element, current, FileEntry.Movie);
    }

    @Override
    public Set<String> determineDataEntriesToLoad(JsonArray fileElements, TypeAdapter<IndexModel> indexModelTypeAdapter) {
        SQLiteDatabase db = CacheManager.getDb(_context);

        if (fileElements.size() <= 0) {
            return Collections.emptySet();
        }

        // map of url -> IndexModel
        Map<String, IndexModel> dataEntriesToLoad = new HashMap<String, IndexModel>(fileElements.size());
        // build selection string
        StringBuilder query = new StringBuilder();
        query.append("fullUrl").append(" in (");
        int pos = 0;
        String[] queryArgs = new String[fileElements.size()];
        for (JsonElement element : fileElements) {
            IndexModel entry = indexModelTypeAdapter.fromJsonTree(element);
            // build info for Map
            dataEntriesToLoad.put(entry.getContenturl(), entry);

            // build query
            if (pos > 0) {
                query.append(", ");
            }
            query.append('?'); // argument placeholder
            queryArgs[pos] = entry.getContenturl();
            pos++;
        }
        query.append(')');

        // query db for entries with currently loaded data
        Cursor cursor = db.query("FileEntry", new String[] {"fullUrl", "lmt"},
                query.toString(), queryArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String url = cursor.getString(0);
                long lmt = cursor.getLong(1);
                IndexModel entry = dataEntriesToLoad.get(url);

                // the content type is not compared, only the lmt
                if (entry != null && entry.getLmt() <= lmt) {
                    // database already contains this, so remove the entry from the map of files
                    //  that we need to fetch content for
                    dataEntriesToLoad.remove(url);
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    // no need to log close error
                }
            }
        }

        // urls whose content still has to be loaded
        return dataEntriesToLoad.keySet();
    }

    @Override
    public void processData(JsonArray dataElements, TypeAdapter<NativeContent> nativeContentAdapter,
                            Set<String> excludeUrls, String current, String fontColor, String sectionColor) {

        // Writes all parsed content inside one transaction. Each element is parsed, validated if
        // the config says so, and given the section colours. Only urls contained in excludeUrls
        // are written to FileEntry and NativeContentEntry. An element that fails is logged and
        // skipped, so one bad element does not stop the batch.
        SQLiteDatabase db = CacheManager.getDb(_context);

        // content validation is configurable
        boolean isContentValidationOn = RainbowApplication.getInstance().getConfig().isContentValidationOn();

        try {
            db.beginTransaction();
            for (JsonElement dataElement : dataElements) {
                try {
                    NativeContent nc = nativeContentAdapter.fromJsonTree(dataElement);

                    // Validation may return null for bad content, and such an element is skipped
                    // without any write.
                    nc = isContentValidationOn ? (NativeContent) GsonValidator.validateAndTransform(nc) : nc;

                    // if content was bad, it is possible that nc might be null
                    if (nc != null) {

                        // set colors
                        nc.setFontColor(fontColor);
                        nc.setSectionColor(sectionColor);

                        // store the fileEntry
                        String contentUrl = nc.getContentUrl();

                        if (excludeUrls.contains(contentUrl)) {
                            FileEntry fileEntry = new FileEntry();
                            fileEntry.setBinary(nc);
                            fileEntry.setFullUrl(nc.getContentUrl());
                            fileEntry.setHash(Utils.getHashCode(nc.getContentUrl()));
                            fileEntry.lmt = nc.getLmt();
                            fileEntry.setLocalFilePath("");
                            // Size -1 marks content stored in the row and not measured in bytes.
                            fileEntry.size = -1;
                            fileEntry.setType(8);
                            fileEntry.setLastTouched(new Date());
                            // The bundle is the section being processed, which lets reapSections
                            // delete this row when that section is reaped.
                            fileEntry.bundle = current;

                            db.insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "DB TRANSACTION Inserting FileEntry :" + fileEntry.toString());
                            }

                            final String sourceUrl = nc.getSourceUrl();
                            if (sourceUrl != null) {
                                // store the NativeContentEntry
                                NativeContentEntry fer = new NativeContentEntry();
                                fer.setContentUrl(nc.getContentUrl());
                                fer.setContentHash(Utils.getHashCode(nc.getContentUrl()));
                                fer.setSourceUrl(sourceUrl);
                                // The source url's hash is what getNativeContentEntry uses to look
                                // this row up.
                                fer.setSourceHash(Utils.getHashCode(sourceUrl));
                                fer.lmt = nc.getLmt();
                                fer.setType(8);

                                ContentValues cv = new ContentValues();
                                cv.put("sourceUrl", fer.getSourceUrl());
                                cv.put("contentUrl", fer.getContentUrl());
                                cv.put("type", fer.getType());
                                cv.put("contentHash", fer.getContentHash());
                                cv.put("sourceHash", fer.getSourceHash());
                                // A missing lmt is logged and replaced by the current time, so the
                                // row can still be written.
                                if (fer.lmt != null) {
                                    cv.put("lmt", fer.lmt.getTime());
                                } else {
                                    Log.e(NativeContentEntry.TAG, "No lmt found for content [" + fer.getContentUrl() + "] using current time");
                                    cv.put("lmt", System.currentTimeMillis());
                                }
                                long id = db.insertWithOnConflict("NativeContentEntry", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, "DB TRANSACTION Inserting NativeEntry " + id + " ->" + fer.toString());
                                }
                            } else {
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, "DB TRANSACTION No sourceUrl found for entry: " + nc);
                                }
                            }
                        }

                        // refresh content already held in the LRU memory cache
                        if (RainbowApplication.sAllowLruCache && alc.get(nc.getContentUrl()) != null) {
                            // This runs for every parsed element, written or not, but only
                            // replaces an entry the LRU cache already holds, so syncing never adds
                            // new entries to it.
                            alc.put(nc.getContentUrl(), nc);
                        }

                    }
                } catch (Exception e) {
                    Log.e("Syncer2", "Got exception while parsing", e);
                    continue;
                }
            }
            // indicate that all the inserting has gone well and commit the transaction
            db.setTransactionSuccessful();
        } finally {
            // If the loop exits by an exception before setTransactionSuccessful, endTransaction
            // rolls back every insert of this batch.
            db.endTransaction();
        }
    }

    @Override
    public void addBundleManifest(BundleManifest bundleManifest, Section section) {
        // Builds a type 7 row keyed by the section's manifest url, with lmt taken from the
        // section's manifest.
        FileEntry fileEntry = new FileEntry();
        fileEntry.lmt = section.getManifest().getLmt();
        fileEntry.setType(7);
        // A manifest without a size is stored with size -1.
        if (bundleManifest.getManifest().getSize() != null) {
            fileEntry.size = bundleManifest.getManifest().getSize().intValue();
        } else {
            fileEntry.size = -1;
        }
        fileEntry.setLocalFilePath("");
        fileEntry.setHash(Utils.getHashCode(section.getManifest().getUrl()));
        fileEntry.setBinary(bundleManifest);
        fileEntry.setFullUrl(section.getManifest().getUrl());
        fileEntry.setLastTouched(new Date());
        // The section name is recorded as the bundle, so reapSections removes this row along with
        // that section.
        fileEntry.bundle = section.getName();
        getDb(_context).insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only Movie and Image types do anything. The zip entry is copied into the images directory
     * under a name derived from its url and type, and a row with no binary and that local path is
     * recorded, which get treats as file-backed. A failed copy deletes the partial file and
     * records no row. A missing zip entry ends in the outer catch and is only logged.
     */
    private void processMedia(ZipFile zipFile, ResourceManifest element, String current, int type) {
        InputStream is = null;
        if (type == FileEntry.Movie || type == FileEntry.Image) {
            try {
                // Doubled slashes are collapsed before the lookup; for example, "img//a.jpg"
                // becomes "img/a.jpg".
                ZipEntry zipEntry = zipFile.getEntry(element.getFilePath().replaceAll("//", "/"));
                is = zipFile.getInputStream(zipEntry);

                File fileWithinMyDir = new File(getImageDir(_context), FileEntry.getFileNameFromKey(element.getUrl(), type));

                // A failed copy removes the partial file, and no row is written.
                try {
                    FileUtils.forceMkdir(fileWithinMyDir.getParentFile());
                    FileUtils.copyInputStreamToFile(is, fileWithinMyDir);

                } catch (IOException e) {
                    Log.e("Syncer2", "Failed to copy media [" + element + "]", e);
                    FileUtils.deleteQuietly(fileWithinMyDir);
                    return;
                }

                // record the file in the db
                FileEntry fileEntry = new FileEntry();
                fileEntry.setBinary(null);
                fileEntry.setFullUrl(element.getUrl());
                fileEntry.setHash(Utils.getHashCode(element.getUrl()));
                fileEntry.lmt = element.getLmt();
                fileEntry.setLocalFilePath(fileWithinMyDir.getAbsolutePath());
                // The size comes from the manifest, not from the copied file.
                fileEntry.size = element.getSize().intValue();
                fileEntry.setType(type);
                fileEntry.setLastTouched(new Date());
                fileEntry.bundle = current;
                getDb(_context).insertWithOnConflict("FileEntry", null, fileEntry.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                Log.e("Syncer2", "Got an exception while processing media [" + element + "]", e);
            } finally {
                // close the stream
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Chooses how far up empty parent directories may be removed. Type 9 stops at the images
     * directory, type 10 stops at the web directory, and any other type passes null, so no parent
     * directory is removed.
     */
    private double deleteFileEntryAndFiles(FileEntry record) {

        if (record == null) {
            return 0;
        }

        double deletedSize = 0;
        String parentDir = null;

        if (record.getType() == 9) {
            File imageDir = getImageDir(_context);
            parentDir = (imageDir != null) ? imageDir.getPath() : null;
            deletedSize += deleteFileEntryAndFiles(record, parentDir);
        } else if (record.getType() == 10) {
            File webDir = getWebDir(_context);
            parentDir = (webDir != null) ? webDir.getPath() : null;
            deletedSize += deleteFileEntryAndFiles(record, parentDir);
        } else {
            deletedSize += deleteFileEntryAndFiles(record, null);
        }

        return deletedSize;
    }

    /**
     * Deletes the record's local file and adds its size in MB. It then climbs through parent
     * directories, removing each one that is empty, until it reaches parentDir or a directory that
     * is not empty. For example, deleting images/x/y/f.jpg with parentDir images removes y and
     * then x, and stops at images. Finally the FileEntry rows for the url and the
     * NativeContentEntry rows with that contentUrl are deleted.
     */
    private double deleteFileEntryAndFiles(FileEntry record, String parentDir) {

        if (record == null) {
            return 0;
        }

        double deletedSize = 0;
        if (!TextUtils.isEmpty(record.getLocalFilePath())) {
            File recordFile = new File(record.getLocalFilePath());
            File parent = recordFile.getParentFile();
            deletedSize += com.evrerel.util.FileUtils.diskSizeInMBDouble(recordFile, false);
            FileUtils.deleteQuietly(recordFile);
            // delete parent if empty
            // list() is null when the parent folder is already gone.
            while (parent.list() != null && parent.list().length == 0) {

                // With no stop directory the loop ends at once, so nothing above the file is
                // removed.
                if (parentDir == null) {
                    break;
                } else {
                    if (parentDir.equals(parent.getPath())) {
                        break;
                    }
                }

                File grandParent = parent.getParentFile();
                try {
                    deletedSize += com.evrerel.util.FileUtils.diskSizeInMBDouble(parent, false);
                    // A directory's size is counted before it is removed. A failed removal ends
                    // the climb but still deletes the rows below.
                    FileUtils.deleteDirectory(parent);
                } catch (IOException e) {
                    Log.w("Syncer2", "Failed to delete directory during reap", e);
                    break;
                }
                parent = grandParent;
            }
        } else if (record.getBinary() == null) {
            // A row with neither a path nor a binary is only logged; its database rows are still
            // deleted below.
            Log.w("Syncer2", "Found a File entry for an file that had no file path" + record);
        }

        // delete value from database
        deleteEntry(record);
        String contentSelection = String.format(Locale.US, "%s = ?", "contentUrl");
        String[] contentSelectionArgs = new String[] {record.getFullUrl()};
        getDb(_context).delete("NativeContentEntry", contentSelection, contentSelectionArgs);
        return deletedSize;
    }

    private void flushBundleFreeData() {
        // Empties the store returned by Utils.getLmtStorage. flushManifests and flushAllData both
        // call this before deleting rows.
        Utils.getLmtStorage(_context).clear();
    }
}
