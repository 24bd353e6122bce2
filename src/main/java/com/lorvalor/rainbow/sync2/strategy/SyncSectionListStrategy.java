/*
 * Drives the per-section sync. It reads the old super JSONs, the merger's main and alternative
 * super JSONs, and the filtered section metas from their strategies' results. From the old data it
 * builds a URL-to-LMT map and a flat list of old sections. For each meta with a primary section it
 * restores the old header date, creates and runs a download strategy, and posts progress. On
 * success it runs a process strategy and, for non-ads sections, the ad injector. It records each
 * outcome in the super JSON LMT maps and reports timing through onSectionSynced. Subclasses supply
 * the download, process and ad-injector strategies and the hooks.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.os.Bundle;

import com.lorvalor.rainbow.event.LayoutUpdateEvent;
import com.lorvalor.rainbow.event.ProgressUpdateEvent;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.model.SyncerTimingBean;
import com.lorvalor.rainbow.sync2.SectionMeta;
import com.lorvalor.rainbow.sync2.SuperJsonMerger;
import com.lorvalor.rainbow.sync2.SuperJsonMeta;
import com.lorvalor.rainbow.sync2.Syncer2;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * Iterate each section which we need to download and process
 * We need to convert a section to a task which downloads and processes that section
 */
public abstract class SyncSectionListStrategy extends Syncer2.SyncerStrategy<List<String>> {
    /**
     * These three fields are only read through getPromise, so their results must be available
     * before run is called.
     */
    private final OldSuperJsonGetter oldSuperJsonGetter;
    private final SuperJsonMergerStrategy superJsonMergerStrategy;
    private final Syncer2.SyncerStrategy<List<SectionMeta>> sectionFilterer;

    public SyncSectionListStrategy(
            OldSuperJsonGetter oldSuperJsonGetter,
            SuperJsonMergerStrategy superJsonMergerStrategy,
            Syncer2.SyncerStrategy<List<SectionMeta>> sectionFilterer) {
        this.oldSuperJsonGetter = oldSuperJsonGetter;
        this.superJsonMergerStrategy = superJsonMergerStrategy;
        this.sectionFilterer = sectionFilterer;
    }

    /**
     * Finds the section in the list with the same bundle URL, keeping its Date values
     */
    private static Section findOldSection(final Section section, final List<Section> sectionList) {
        // A null list or a null section both yield null. This is how run handles a meta without a
        // secondary section.
        if(sectionList == null) return null;
        if(section == null) return null;

        final String url = section.getBundle().getUrl();
        for(Section s : sectionList) {
            // Matching is by bundle URL, and the first match wins if the old list holds the same
            // URL twice.
            if(s.getBundle().getUrl().equals(url)){
                return s;
            }
        }

        return null;
    }

    private static void updateSuperJson(
            final SuperJson mainSJ, final SuperJson alternativeSJ,
            final Section section,
            final Date updatedLmt) {

        // The main super JSON is searched first, and the method returns on a match. The
        // alternative super JSON is updated only when the URL is absent from main.
        for (Section s : mainSJ.getSections()) {
            if (s.getBundle().getUrl().equals(section.getBundle().getUrl())) {
                mainSJ.getLmtLookUp().put(section.getBundle().getUrl(), updatedLmt);
                return;
            }
        }
        // A null alternative means there is nothing more to update, so an unmatched URL leaves
        // both maps as they are.
        if (alternativeSJ == null) return;
        for (Section s : alternativeSJ.getSections()) {
            if (s.getBundle().getUrl().equals(section.getBundle().getUrl())) {
                alternativeSJ.getLmtLookUp().put(section.getBundle().getUrl(), updatedLmt);
                break;
            }
        }
    }

    /**
     * This hook does nothing by default. It receives the same lookup map that the download
     * strategy will receive later, so a subclass can inspect or change it first.
     */
    protected void onSectionPreSync(final Section section, final Map<String, Date> lmtLookUp) {

    }

    protected void onSectionSyncStart(final Section section) {

    }

    /**
     * other section data that cannot be stored in Section object
     * eg data size, timing, etc,
     */
    protected abstract void onSectionSynced(final SyncerTimingBean syncerTimingBean);

    @Override
    public final List<String> run(final Syncer2 syncer) {
        List<String> sectionAdded = new ArrayList<>(0);
        // If the context cannot show ads, run returns an empty list before any strategy result is
        // read.
        if (!syncer.syncContext.canShowAds()) {
            return sectionAdded;
        }
        // Get the list of super JSONs.
        List<SuperJson> oldSJList = oldSuperJsonGetter.getPromise();

        // Super JSON Merger contains logic for which superjson's to use
        SuperJsonMerger superJsonMerger = superJsonMergerStrategy.getPromise();

        // Get the list of Sections that we want to download and process
        // This is reduced by filters and we only want to download changed sections
        //
        // Section meta objects, contain references to primary/shade and secondary Sections
        // However, bundle updates are retrieved by primary Sections
        List<SectionMeta> sectionMetaList = sectionFilterer.getPromise();

        // generate old LMT map
        final List<Section> oldSectionList = new ArrayList<>();
        // The map merges the LMT maps of all old super JSONs. When two maps hold the same URL, the
        // later one overwrites the earlier.
        Map<String, Date> lmtLookUp = new HashMap<>(); // URL -> LMT
        if (oldSJList == null) {
            lmtLookUp = Collections.emptyMap();
        } else {
            for (SuperJson oldSJ : oldSJList) {
                oldSectionList.addAll(oldSJ.getSections());
                lmtLookUp.putAll(oldSJ.getLmtLookUp());
            }
        }

        // Must check for null
        if (superJsonMerger.mainSJ == null) {
            // Without a main super JSON there is nowhere to record LMTs, so no section is synced.
            return sectionAdded;
        }

        final SuperJson mainSJ = superJsonMerger.mainSJ.superJson;
        final SuperJsonMeta alternativeSJ_meta;
        final SuperJson alternativeSJ;
        // The alternative super JSON is optional. A null alternative is passed down to
        // updateSuperJson, which then checks only the main one.
        if ((alternativeSJ_meta = superJsonMerger.alternativeSJ) == null) {
            alternativeSJ = null;
        } else{
            alternativeSJ = alternativeSJ_meta.superJson;
        }
        if (sectionMetaList == null) {
            return sectionAdded;
        }
        // The progress total counts metas with a primary section. With 4 such metas, events report
        // 1/4 up to 4/4 as sections reach download.
        int size = 0;
        // Metas without a primary section are skipped by the loop below, so they are left out of
        // the progress total too.
        for (SectionMeta m : sectionMetaList) {
            if (m.primary != null) size++;
        }
        final int sectionStartCount = size;
        int sectionSyncedCount = 0;

        // Iterate across each section which needs to be processed
        for (SectionMeta meta : sectionMetaList) {
            final Section primary = meta.primary;
            if(primary == null) continue;

            // fix superjson LMT discrepancy
            // old superjson lmt always has precedence over new superjson
            Section oldSection = findOldSection(meta.primary, oldSectionList);
            // The cached header date overrides the new one, so the bundle request uses the date
            // that the device's copy was fetched with.
            if(oldSection != null) {
                meta.primary.setHeaderLastModifiedDate(oldSection.getHeaderLastModifiedDate());
            }

            // meta.secondary may be null. findOldSection then returns null, and the date is not
            // copied.
            oldSection = findOldSection(meta.secondary, oldSectionList);
            if (oldSection != null) {
                meta.secondary.setHeaderLastModifiedDate(oldSection.getHeaderLastModifiedDate());
            }

            Bundle extras = syncer.extras;
            // This is read again for every section. A missing extras bundle counts as false.
            boolean resetAds = extras != null && extras.getBoolean("EXTRA_RESET_ADS");

            if (resetAds && "bundle-ads".equalsIgnoreCase(primary.getName())) {
                // Dropping the ads bundle's URL from the lookup means the download strategy sees
                // no previous LMT for it.
                lmtLookUp.remove(primary.getBundle().getUrl());
            }

            // The pre-sync hook runs before the start hook, and both run before the download
            // strategy is created.
            onSectionPreSync(primary, lmtLookUp);

            onSectionSyncStart(primary);

            // Setup a SyncerTimingBean for metrics
            SyncerTimingBean bean = new SyncerTimingBean();
            // The timing bean is created for every section, but only the SUCCESS branch fills in
            // its timing fields.
            bean.isTriggeredByPush = extras != null && extras.getBoolean("EXTRA_FROM_PUSH");

            // Strategy: DOWNLOAD Bundle Strategy (also unzips)
            Syncer2.SyncerStrategy<BundleDownloadStrategy.BundleDownloadResult> downloadStrategy = createDownloadStrategy(meta, lmtLookUp);

            // Result: DOWNLOAD
            long downloadStartTime = System.currentTimeMillis();
            // The download time is measured around process only, so creating the strategy is not
            // counted.
            downloadStrategy.process(syncer);
            long downloadEndTime = System.currentTimeMillis();
            BundleDownloadStrategy.BundleDownloadResult downloadResult = downloadStrategy.getPromise();

            ProgressUpdateEvent progressUpdateEvent = new ProgressUpdateEvent();
            progressUpdateEvent.totalDownloadTasks = sectionStartCount;

            // The counter increases for every primary meta whatever the result. With 3 metas the
            // events report 1/3, 2/3 and 3/3, even when downloads fail.
            progressUpdateEvent.completedTaskCount = ++sectionSyncedCount;

            EventBus.getDefault().post(progressUpdateEvent);

            // Logic: DOWNLOAD
            switch (downloadResult.status) {
                // Only on SUCCESS is the downloaded file processed. The section and file come from
                // the download result, not from the meta.
                case BundleDownloadStrategy.BundleDownloadResult.Status.SUCCESS: {
                    // Downloaded, now process
                    Section section = downloadResult.section;
                    File file = downloadResult.file;

                    // Strategy: process the downloaded file
                    Syncer2.SyncerStrategy<List<String>> processStrategy = createBundleProcessStrategy(file, section);

                    long processStartTime = System.currentTimeMillis();
                    processStrategy.process(syncer);
                    long processEndTime = System.currentTimeMillis();

                    // Copy timing details reported by the process strategy
                    if (processStrategy instanceof SyncerTimingBeanStrategy) {
                        // The per-step split and processing times are copied only when the process
                        // strategy implements SyncerTimingBeanStrategy. Otherwise they keep their
                        // defaults.
                        SyncerTimingBeanStrategy timingStrategy = (SyncerTimingBeanStrategy) processStrategy;
                        SyncerTimingBean timingBean = timingStrategy.getSyncerTimingBean();
                        bean.isTriggeredByPush = syncer.extras != null && syncer.extras.getBoolean("EXTRA_FROM_PUSH");
                        bean.dataFileSplitTime = timingBean.dataFileSplitTime;
                        bean.indexFileSplitTime = timingBean.indexFileSplitTime;
                        bean.dataProcessingTime = timingBean.dataProcessingTime;
                        bean.imageProcessingTime = timingBean.imageProcessingTime;
                        bean.layoutProcessingTime = timingBean.layoutProcessingTime;
                    }
                    // A null list means processing produced nothing. In that case the super JSON
                    // LMT is not updated and no layout event is posted.
                    List<String> filesAdded = processStrategy.getPromise();

                    if (null != filesAdded) {
                        sectionAdded.addAll(filesAdded);
                        // update superjson
                        updateSuperJson(mainSJ, alternativeSJ, section, section.getBundle().getLmt());
                        // Ad injection and the layout events happen only for sections other than
                        // "bundle-ads", after their files are added.
                        if (!"bundle-ads".equalsIgnoreCase(primary.getName())) {
                            Syncer2.SyncerStrategy adInjector = getAdInjectorStrategy();
                            adInjector.process(syncer);
                            LayoutUpdateEvent layoutUpdateEvent = new LayoutUpdateEvent();
                            layoutUpdateEvent.layoutsUpdatedList.add(section.getName());
                            EventBus.getDefault().post(layoutUpdateEvent);
                            // The list is checked after the event is posted. Whatever the
                            // subscribers leave in it decides whether the completion progress
                            // event follows.
                            if (!layoutUpdateEvent.layoutsUpdatedList.isEmpty()) {
                                progressUpdateEvent = new ProgressUpdateEvent();
                                progressUpdateEvent.processBundleComplete = true;
                                EventBus.getDefault().post(progressUpdateEvent);
                            }
                        }

                    }

                    // The total equals the download time plus the processing time. For example,
                    // 400 ms plus 250 ms gives 650 ms.
                    bean.downloadTime = (downloadEndTime - downloadStartTime);
                    bean.totalProcessingTime = processEndTime - processStartTime;
                    bean.totalSectionSyncTime = bean.downloadTime + bean.totalProcessingTime;
                    bean.sectionName = section.getName();
                    break;
                }
                // An LMT of epoch zero is stored, so the next sync will not request the same
                // malformed bundle with its current date.
                case BundleDownloadStrategy.BundleDownloadResult.Status.FAIL:
                    // To prevent constant redownloads of malformed bundles
                    updateSuperJson(mainSJ, alternativeSJ, downloadResult.section, new Date(0L));
                    break;
                // The section's own bundle LMT is stored, which keeps the lookup in step with a
                // bundle that the server reports as unchanged.
                case BundleDownloadStrategy.BundleDownloadResult.Status.NOT_MODIFIED:
                    // To prevent constant redownloads of Not_modified Dates
                    updateSuperJson(mainSJ, alternativeSJ, downloadResult.section, downloadResult.section.getBundle().getLmt());
                    break;
                default:
                    break;
            }

            // The hook is called once for every primary meta. On FAIL or NOT_MODIFIED the bean
            // carries only the push flag.
            onSectionSynced(bean);
        }

        // The returned list holds the file names from every successfully processed section, in
        // sync order.
        return sectionAdded;
    }

    /**
     * The download strategy gets the meta and the possibly edited LMT lookup. Its result must
     * carry a status, and on SUCCESS a section and a file.
     */
    protected abstract Syncer2.SyncerStrategy<BundleDownloadStrategy.BundleDownloadResult> createDownloadStrategy(SectionMeta meta, Map<String, Date> lmtLookUp);
    protected abstract Syncer2.SyncerStrategy<List<String>> createBundleProcessStrategy(File file, Section section);

    protected abstract Syncer2.SyncerStrategy getAdInjectorStrategy();
}
