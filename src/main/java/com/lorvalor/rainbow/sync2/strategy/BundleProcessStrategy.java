/*
 * Unpacks a downloaded section bundle (a zip), loads its changed resources into the cache and
 * reports which previously recorded resource URLs no longer appear. run reads the zip's manifest
 * and compares each resource's modification time with the bundle manifest already on file. Only
 * newer images, videos, layouts, data and ads go to the cache manager, ad service and preferences.
 * Every resource seen is recorded in the new manifest's URL-to-time lookup whether or not it was
 * processed, and that lookup is then diffed against the old one. The Gson instance is built at the
 * start of processBundle and shared by the manifest, layout and data parsers, so those helpers
 * must only run after it.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.model.BundleManifest;
import com.lorvalor.rainbow.model.DateTimeDeserializer;
import com.lorvalor.rainbow.model.IndexModel;
import com.lorvalor.rainbow.model.ResourceManifest;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.SectionLayoutDeserializer;
import com.lorvalor.rainbow.model.SyncerTimingBean;
import com.lorvalor.rainbow.model.nativecontent.ArticleItemDeserializer;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.NativeContentDeserializer;
import com.lorvalor.rainbow.sync2.Syncer2;
import com.lorvalor.rainbow.util.PrefUtils;
import com.elberen.ad.module.adservice.AdService;
import com.elberen.ad.module.adservice.model.AdsConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Strategy to do bundle processing after syncer receives a bundle.
 */
public class BundleProcessStrategy extends Syncer2.SyncerStrategy implements SyncerTimingBeanStrategy {
    private static final String TAG = "BundleProcessStrategy";
    /**
     * The bundle zip on disk; it is opened once per run and closed in the finally block of
     * processBundle.
     */
    private final File sourceFile;
    private final Section section;
    /**
     * Built anew on each processBundle call and null before the first one; getBundleManifest,
     * processArticleLayout and processDataFile all read it.
     */
    private Gson gson;
    /**
     * Holds millisecond durations of each phase, taken from System.currentTimeMillis differences,
     * plus whether the sync came from a push; getSyncerTimingBean exposes it.
     */
    private SyncerTimingBean syncerTimingBean = new SyncerTimingBean();

    public BundleProcessStrategy(File sourceFile, Section section) {
        this.sourceFile = sourceFile;
        this.section = section;
    }

    @Override
    public final Object run(Syncer2 syncer2) {
        // The result is the list of obsolete URLs, or null when the zip or its manifest cannot be
        // read.
        return processBundle(syncer2);
    }

    @SuppressWarnings("unchecked")
    private List<String> processBundle(Syncer2 syncer2) {
        ICacheManager cacheManager = syncer2.syncContext.getCacheManager();

        // Date fields are parsed by DateTimeDeserializer with DateFormat.DEFAULT as both date and
        // time style; the other three adapters cover content, items and layouts.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTimeDeserializer(DateFormat.DEFAULT, DateFormat.DEFAULT))
                .registerTypeAdapter(NativeContent.class, new NativeContentDeserializer())
                .registerTypeAdapter(Item.class, new ArticleItemDeserializer())
                .registerTypeAdapter(SectionLayout.class, new SectionLayoutDeserializer());
        gsonBuilder.serializeNulls();
        gson = gsonBuilder.create();

        // openZipFile returns null on failure, getBundleManifest then returns null for a null zip,
        // and the method exits with null before touching the cache.
        ZipFile bundleFile = openZipFile(sourceFile);
        try {
        BundleManifest bundleManifest = getBundleManifest(bundleFile);
        if (bundleManifest == null) {
            closeZip(bundleFile);
            return null;
        }

        // Every process step below writes into this lookup, so it must exist before any of them
        // runs.
        if (bundleManifest.getLmtLookUp() == null) {
            bundleManifest.setLmtLookUp(new HashMap<>());
        }
        //Get the bundle manifest we currently have on file. We need this to compare last mod times.
        BundleManifest currentBundleManifest = cacheManager.getBundleManifest(section.getManifest().getUrl());
        // With no stored manifest or lookup the map is empty, so every lookup below returns null
        // and every resource counts as new.
        Map<String, Date> lastModifiedDatesMap = currentBundleManifest != null && currentBundleManifest.getLmtLookUp() != null ? currentBundleManifest.getLmtLookUp() : Collections.<String, Date>emptyMap();
        long imgTimeStart = System.currentTimeMillis();

        // Copies the push flag from the syncer extras into the timing bean.
        syncerTimingBean.isTriggeredByPush = syncer2.extras.getBoolean("EXTRA_FROM_PUSH");

        // Images and videos are timed together as imageProcessingTime.
        processImages(bundleManifest, lastModifiedDatesMap, section, bundleFile, cacheManager);
        processVideo(bundleManifest, lastModifiedDatesMap, section, bundleFile, cacheManager);

        long imgTimeEnd = System.currentTimeMillis();
        syncerTimingBean.imageProcessingTime = imgTimeEnd - imgTimeStart;

        long layoutTimeStart = System.currentTimeMillis();

        Map<String, SectionLayout> layouts = null;
        List<SectionLayout> sectionLayoutsList = new ArrayList<>();
        // Layouts are skipped for the section named bundle-ads; sectionLayoutsList then stays
        // empty, so processData finds no colours.
        if (bundleManifest.getLayout() != null && !"bundle-ads".equalsIgnoreCase(section.getName()))
            layouts = processArticleLayout(bundleManifest, currentBundleManifest, bundleFile, cacheManager, sectionLayoutsList);

        long layoutTimeEnd = System.currentTimeMillis();
        syncerTimingBean.layoutProcessingTime = layoutTimeEnd - layoutTimeStart;

        long dataTimeStart = System.currentTimeMillis();
        processData(section, bundleManifest, lastModifiedDatesMap, bundleFile, sectionLayoutsList, cacheManager);
        long dataTimeEnd = System.currentTimeMillis();
        syncerTimingBean.dataProcessingTime = dataTimeEnd - dataTimeStart;
        Context context = syncer2.context;

        if (null != bundleManifest.getAds()) {
            ResourceManifest adsManifest = bundleManifest.getAds();

            Date currentAdsModificationTime = lastModifiedDatesMap.get(adsManifest.getUrl());
            // A missing stored time, or one older than the new one, triggers reloading: stored
            // 10:00 against new 10:05 gives compareTo below 0 and the ads are read; equal times
            // skip them.
            if (currentAdsModificationTime == null || currentAdsModificationTime.compareTo(adsManifest.getLmt()) < 0) {
                String json = getZipJson(context, adsManifest, bundleFile);
                AdsConfig config = null;
                if (json != null && !json.isEmpty()) {
                    // Parsed with a plain Gson without this class's adapters, only to read ad
                    // spacing and offset; the raw JSON is what goes to the ad service.
                    config = new Gson().fromJson(json, AdsConfig.class);

                    if (config != null) {
                        PrefUtils.setAdFrequency(context, config.getAdSpacingIdx());
                        PrefUtils.setAdOffset(context, config.getAdOffset());

                        try {
                            // The ad service also receives the free trial expiry date, and any
                            // exception it throws is logged so the sync goes on.
                            AdService.adService.setAds(
                                    json, PrefUtils.getFreeTrialExpiryDate(RainbowApplication.getInstance().getPaywallConnector().rainbowApplication));
                        } catch (Exception e) {
                            Log.e("Syncer2", "Can not set ADs to AdService: " + Log.getStackTraceString(e));
                        }
                    }
                }
            }
            // Recorded even when the ads were unchanged, unreadable or rejected, so the ads URL
            // stays out of the obsolete list.
            bundleManifest.getLmtLookUp().put(adsManifest.getUrl(), adsManifest.getLmt());
        }
        // layouts is null when the layout file was not newer or failed to parse, and the cached
        // layouts are then left as they are.
        if (layouts != null) {
            cacheManager.putLayoutsIntoMap(layouts);
            cacheManager.writeLayoutToDb();
        }
        // Stored only after images, videos, data and ads have been recorded in its lookup.
        cacheManager.addBundleManifest(bundleManifest, section);
        closeZip(bundleFile);

        //Put in the bundle itself.
        bundleManifest.getLmtLookUp().put(bundleManifest.getBundle().getUrl(), section.getBundle().getLmt());

        // The lookup now also holds the bundle's own URL, added just above with the section's
        // time, so the bundle itself is never reported obsolete.
        final HashSet<String> obsoleteEntries = getObsoleteEntries(bundleManifest, lastModifiedDatesMap);
        List<String> obsoleteEntriesList = new ArrayList<>();
        obsoleteEntriesList.addAll(obsoleteEntries);
        return obsoleteEntriesList;
        } finally {
            closeZip(bundleFile);
        }
    }

    /**
     * Returns the old lookup's keys minus the new lookup's keys: old {a, b, c} against new {a, c,
     * d} gives {b}. Keys found only in the new manifest are never returned.
     */
    private static HashSet<String> getObsoleteEntries(BundleManifest currentBundleManifest, Map<String, Date> lastModifiedDatesMap) {
        final HashSet<String> obsoleteEntries = new HashSet<>(lastModifiedDatesMap.keySet());
        Set<String> manifestKeys = currentBundleManifest.getLmtLookUp().keySet();
        for (String key : manifestKeys)
            obsoleteEntries.remove(key);
        return obsoleteEntries;
    }

    /**
     * Accepts null and ignores IOException on close.
     */
    private static void closeZip(ZipFile bundleFile) {
        if (bundleFile != null) {
            try {
                bundleFile.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Returns the bundle's layouts that are at least as new as the cached copies, or null when the
     * stored layout time is not older or parsing fails. Every parsed layout is still appended to
     * sectionLayouts, including ones dropped afterwards, so processData can read section colours.
     */
    private Map<String, SectionLayout> processArticleLayout(BundleManifest manifest, BundleManifest currentBundleManifest, ZipFile bundleFile, ICacheManager cacheManager, List<SectionLayout> sectionLayouts) {
        ResourceManifest layoutManifest = manifest.getLayout();
        // A missing stored manifest or layout leaves currentTime null, so the layout file is
        // always read.
        Date currentTime = currentBundleManifest != null && currentBundleManifest.getLayout() != null ? currentBundleManifest.getLayout().getLmt() : null;
        if (currentTime == null || currentTime.compareTo(layoutManifest.getLmt()) < 0) {
            JsonReader reader = null;
            InputStream inputStream = null;
            try {
                Map<String, SectionLayout> layouts = new HashMap<>();
                final TypeAdapter<SectionLayout> typeAdapter = gson.getAdapter(SectionLayout.class);
                ZipEntry finalLayoutEntry = bundleFile.getEntry(layoutManifest.getFilePath());
                inputStream = bundleFile.getInputStream(finalLayoutEntry);
                reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                // The layout file has to be a JSON array; each element is read one by one through
                // the streaming adapter instead of as a whole tree.
                reader.beginArray();
                while (reader.hasNext()) {
                    SectionLayout sectionLayout = typeAdapter.read(reader);
                    // A later layout with the same name replaces the earlier one in the map, but
                    // both stay in the list.
                    layouts.put(sectionLayout.getName(), sectionLayout);
                    sectionLayouts.add(sectionLayout);
                }

                // Only cached layouts whose names appear in the bundle are fetched for the
                // comparison.
                for (SectionLayout sectionLayout : cacheManager.getLayouts(layouts.keySet())) {
                    SectionLayout layout = layouts.get(sectionLayout.getName());
                    // A cached layout with a higher lmt wins: bundle 5 against cached 7 removes
                    // the bundle copy, while equal values keep it.
                    if (null != layout && layout.getLmt() < sectionLayout.getLmt()) {
                        layouts.remove(sectionLayout.getName());
                    }
                }

                return layouts;
            } catch (IOException | RuntimeException e) {
                Log.e("Syncer2", "Can not process article layout: " + Log.getStackTraceString(e));
            } finally {
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(inputStream);
            }
        }
        return null;
    }

    /**
     * Loads the data file unless the section is comics or the data is not newer; exceptions are
     * logged, and the data URL is recorded in the new lookup either way.
     */
    private void processData(Section section, BundleManifest manifest, Map<String, Date> lastModifiedDatesMap, ZipFile bundleFile, List<SectionLayout> layouts, ICacheManager cacheManager) {
        if (manifest.getData() != null) {
            ResourceManifest dataManifest = manifest.getData();
            ResourceManifest indexManifest = manifest.getIndex();

            Date currentDataModificationTime = lastModifiedDatesMap.get(dataManifest.getUrl());
            // Comics data is never loaded from the bundle
            if (!"comics".equalsIgnoreCase(section.getName())
                    && (currentDataModificationTime == null || currentDataModificationTime.compareTo(dataManifest.getLmt()) < 0)) {
                try {
                    processDataFile(bundleFile, dataManifest, indexManifest, section.getName(), cacheManager, layouts);
                } catch (Exception e) {
                    Log.e("Syncer2", "Exception while processing data file + [" + dataManifest.getUrl() + "] in bundle [" + section.getBundle().getUrl() + "]", e);
                }
            }

            manifest.getLmtLookUp().put(dataManifest.getUrl(), dataManifest.getLmt());
        }
    }

    /**
     * Parses the index and data files of the bundle and hands the entries to the cache manager.
     */
    private void processDataFile(ZipFile bundleFile, ResourceManifest dataManifestEntry, ResourceManifest indexManifestEntry, String sectionName, ICacheManager cacheManager, List<SectionLayout> layouts) throws IOException {
        String fontColor = null;
        String bgColor = null;
        // Colours come from the first layout whose name equals the section name; with no match
        // both stay null and are passed on as null.
        for (SectionLayout sectionLayout : layouts) {
            if (sectionName.equals(sectionLayout.getName())) {
                bgColor = sectionLayout.getBgcolor();
                fontColor = sectionLayout.getFontColor();
                break;
            }
        }
        String indexFileName = indexManifestEntry == null ? null : indexManifestEntry.getFilePath();
        String dataFileName = dataManifestEntry == null ? null : dataManifestEntry.getFilePath();
        // Both an index and a data path are needed; without either the method returns quietly, and
        // processData treats that as success.
        if (TextUtils.isEmpty(indexFileName) || TextUtils.isEmpty(dataFileName)) {
            return;
        }
        ZipEntry indexZipEntry = bundleFile.getEntry(indexFileName);
        InputStream indexInputStream = indexZipEntry == null ? null : bundleFile.getInputStream(indexZipEntry);
        JsonReader indexReader = indexInputStream == null ? null : new JsonReader(new InputStreamReader(indexInputStream, "UTF-8"));
        // A missing index entry also ends the method without error.
        if (indexReader == null) {
            return;
        }
        ZipEntry dataZipEntry = bundleFile.getEntry(dataFileName);
        InputStream dataInputStream = dataZipEntry == null ? null : bundleFile.getInputStream(dataZipEntry);
        JsonReader dataReader = dataInputStream == null ? null : new JsonReader(new InputStreamReader(dataInputStream, "UTF-8"));
        // The same holds for a missing data entry.
        if (dataReader == null) {
            return;
        }

        final TypeAdapter<NativeContent> nativeContentTypeAdapter = gson.getAdapter(NativeContent.class);
        final TypeAdapter<IndexModel> indexModelTypeAdapter = gson.getAdapter(IndexModel.class);

        JsonParser parser = new JsonParser();
        long indexFileSplitStartTime = System.currentTimeMillis();
        // Both files are parsed fully into memory as JSON arrays, and a non-array root throws,
        // which processData logs.
        JsonArray array = parser.parse(indexReader).getAsJsonArray();
        long indexFileSplitEndTime = System.currentTimeMillis();
        syncerTimingBean.indexFileSplitTime = indexFileSplitEndTime - indexFileSplitStartTime;

        long dataFileSplitStartTime = System.currentTimeMillis();
        JsonArray dataFileArray = parser.parse(dataReader).getAsJsonArray();
        long dataFileSplitEndTime = System.currentTimeMillis();
        syncerTimingBean.dataFileSplitTime = dataFileSplitEndTime - dataFileSplitStartTime;
        // The index array decides which data entries to load; the cache manager then reads those
        // from the data array along with the section name and colours.
        cacheManager.processData(dataFileArray, nativeContentTypeAdapter, cacheManager.determineDataEntriesToLoad(array, indexModelTypeAdapter), sectionName, fontColor, bgColor);

        IOUtils.closeQuietly(dataReader);
        IOUtils.closeQuietly(indexReader);
        IOUtils.closeQuietly(dataInputStream);
        IOUtils.closeQuietly(indexInputStream);
    }

    /**
     * Applies the same newer-than check to each video and records each video URL even when
     * processing it throws.
     */
    private static void processVideo(BundleManifest manifest, Map<String, Date> lastModifiedDatesMap, Section section, ZipFile bundleFile, ICacheManager cacheManager) {
        if (manifest.getVideos() != null) {
            for (ResourceManifest videoManifest : manifest.getVideos()) {
                Date currentVideoModificationTime = lastModifiedDatesMap.get(videoManifest.getUrl());
                if (currentVideoModificationTime == null || currentVideoModificationTime.compareTo(videoManifest.getLmt()) < 0) {
                    try {
                        cacheManager.processVideo(bundleFile, videoManifest, section.getName());
                    } catch (Exception e) {
                        Log.e("Syncer2", "Exception while processing data file + [" + videoManifest.getUrl() + "] in bundle [" + section.getBundle().getUrl() + "]", e);
                    }
                }
                manifest.getLmtLookUp().put(videoManifest.getUrl(), videoManifest.getLmt());
            }
        }
    }

    /**
     * Reprocesses each image whose stored time is missing or older; a failure is logged and the
     * loop continues. A null or empty image list adds nothing to the lookup.
     */
    private static void processImages(BundleManifest manifest, Map<String, Date> lastModifiedDatesMap, Section section, ZipFile bundleFile, ICacheManager cacheManager) {
        if (manifest.getImages() != null && !manifest.getImages().isEmpty()) {
            for (ResourceManifest imageManifest : manifest.getImages()) {
                Date currentImageModificationTime = lastModifiedDatesMap.get(imageManifest.getUrl());
                if (currentImageModificationTime == null || currentImageModificationTime.compareTo(imageManifest.getLmt()) < 0) {
                    try {
                        cacheManager.processImage(bundleFile, imageManifest, section.getName());
                    } catch (Exception e) {
                        Log.e("Syncer2", "Exception while processing data file + [" + imageManifest.getUrl() + "] in bundle [" + section.getBundle().getUrl() + "]", e);
                    }
                }
                manifest.getLmtLookUp().put(imageManifest.getUrl(), imageManifest.getLmt());
            }
        }
    }

    /**
     * Reads the manifest from the fixed entry /manifest.json with the platform default charset;
     * any IOException or RuntimeException is logged and gives null.
     */
    private BundleManifest getBundleManifest(ZipFile bundleFile) {
        if (bundleFile == null) {
            return null;
        }

        ZipEntry manifestJson = bundleFile.getEntry("/manifest.json");
        InputStream manifestInputStream = null;
        BundleManifest manifest = null;
        InputStreamReader isrBundleManifest = null;
        try {
            manifestInputStream = bundleFile.getInputStream(manifestJson);
            isrBundleManifest = new InputStreamReader(manifestInputStream);
            manifest = gson.fromJson(isrBundleManifest, BundleManifest.class);
        } catch (IOException | RuntimeException e) {
            Log.e("Syncer2", "Can not open zip file: " + Log.getStackTraceString(e));
        } finally {
            IOUtils.closeQuietly(isrBundleManifest);
            IOUtils.closeQuietly(manifestInputStream);
        }
        return manifest;
    }

    /**
     * Returns null when the file cannot be opened as a zip.
     */
    private static ZipFile openZipFile(File source) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(source);
        } catch (IOException e) {
            Log.e("Syncer2", "Can not open zip file: " + Log.getStackTraceString(e));
        }
        return zipFile;
    }

    @Override
    public final SyncerTimingBean getSyncerTimingBean() {
        return syncerTimingBean;
    }

    /**
     * Returns the whole entry as a string, or null when the path is empty, the entry is absent or
     * reading fails.
     */
    private String getZipJson(Context context, ResourceManifest manifest, ZipFile bundleFile) {
        String json = null;
        String filePath = manifest.getFilePath();
        ZipEntry entry = TextUtils.isEmpty(filePath) ? null : bundleFile.getEntry(filePath);
        if (entry != null) {
            InputStream inputStream = null;
            try {
                inputStream = bundleFile.getInputStream(entry);
                json = IOUtils.toString(inputStream);
            } catch (IOException e) {
                Log.e("Syncer2", "Can not read AD string: " + Log.getStackTraceString(e));
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }

        return json;
    }
}
