/*
 * Builds the ordered list of steps that a Syncer2 run executes. The list covers a stop check,
 * manifest downloads with retries and timeouts, merging of the main and text-only manifests into
 * per-section metas, and filtering. It goes on with an ad reset, tool and bundle-free sections,
 * per-section bundle download and processing, and cleanup. It ends with horoscope steps, finish
 * events, a log upload and a last-sync timestamp. Later steps read earlier steps' results through
 * strategyResult.promise, so the add order in generateStrategies is what connects them. Choices
 * made while the list is built use the preview and cold-start state at build time, while hooks
 * inside the steps call isPreview again when they run.
 */
package com.lorvalor.rainbow.sync2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evrerel.util.FileUtils;
import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.android.commons.logger.EventTimerLog;
import com.lorvalor.android.commons.logger.LogFileUploader;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.event.LayoutUpdateEvent;
import com.lorvalor.rainbow.event.PreviewSyncFinishedEvent;
import com.lorvalor.rainbow.event.ProgressUpdateEvent;
import com.lorvalor.rainbow.model.ResourceManifest;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.model.SyncerTimingBean;
import com.lorvalor.rainbow.services.RainbowWidgetDataService;
import com.lorvalor.rainbow.sync2.strategy.AdInjectorStrategy;
import com.lorvalor.rainbow.sync2.strategy.AlwaysFetchTopStoriesStrategy;
import com.lorvalor.rainbow.sync2.strategy.BundleDownloadStrategy;
import com.lorvalor.rainbow.sync2.strategy.BundleFreeCleanUpStrategy;
import com.lorvalor.rainbow.sync2.strategy.BundleFreeSectionFilterStrategy;
import com.lorvalor.rainbow.sync2.strategy.BundleProcessStrategy;
import com.lorvalor.rainbow.sync2.strategy.CleanUpStrategy;
import com.lorvalor.rainbow.sync2.strategy.ComicsDownloadStrategy;
import com.lorvalor.rainbow.sync2.strategy.ConditionalStrategy;
import com.lorvalor.rainbow.sync2.strategy.DebugHoroscopeInjectorStrategy;
import com.lorvalor.rainbow.sync2.strategy.DeleteOnCompleteStrategy;
import com.lorvalor.rainbow.sync2.strategy.DownloadAndProcessBundleFreeSectionLayoutsStrategy;
import com.lorvalor.rainbow.sync2.strategy.DownloadHoroscopeStrategy;
import com.lorvalor.rainbow.sync2.strategy.FallbackStrategy;
import com.lorvalor.rainbow.sync2.strategy.FirstTimeCleanUpStrategy;
import com.lorvalor.rainbow.sync2.strategy.ForceCleanUpStrategy;
import com.lorvalor.rainbow.sync2.strategy.HttpBundleDownloadStrategy;
import com.lorvalor.rainbow.sync2.strategy.ImagePrefetchStrategy;
import com.lorvalor.rainbow.sync2.strategy.LongTimeInBackgroundSyncerStrategy;
import com.lorvalor.rainbow.sync2.strategy.NetworkManifestGettingStrategy;
import com.lorvalor.rainbow.sync2.strategy.OldSuperJsonGetter;
import com.lorvalor.rainbow.sync2.strategy.RainbowToolSectionsGetter;
import com.lorvalor.rainbow.sync2.strategy.RainbowToolSectionsGettingStrategy;
import com.lorvalor.rainbow.sync2.strategy.RetryStrategy;
import com.lorvalor.rainbow.sync2.strategy.SectionFiltererStrategy;
import com.lorvalor.rainbow.sync2.strategy.SelectorStrategy;
import com.lorvalor.rainbow.sync2.strategy.StopStrategy;
import com.lorvalor.rainbow.sync2.strategy.SuperJsonMergerStrategy;
import com.lorvalor.rainbow.sync2.strategy.SyncSectionListStrategy;
import com.lorvalor.rainbow.sync2.strategy.TimeOutStrategy;
import com.lorvalor.rainbow.sync2.strategy.UpdateRainbowToolSectionsStrategy;
import com.lorvalor.rainbow.sync2.strategy.UpdateSuperJsonStrategy;
import com.lorvalor.rainbow.sync2.strategy.DrabebexBundleDownloadStrategy;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;
import com.elberen.ad.module.adservice.AdService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SyncerFactory {
    static final String TAG = SyncerFactory.class.getName();
    final boolean isAmazonBuild = Utils.IS_AMAZON_BUILD;
    /**
     * Null until initFalsePreviewDefiner runs; while null, isPreview computes the state from the
     * cache and preferences.
     */
    PreviewDefiner previewDefiner;
    private ColdStartDefiner coldStartDefiner;

    /**
     * Preview means the cache reports isLayoutEmpty(400) and the preview-done preference is not
     * yet set. Once previewDefiner is set, this returns false for the rest of the factory's life.
     */
    final boolean isPreview() {
        if (previewDefiner != null) {
            // once a definer is set, preview mode is over
            return false;
        } else {
            RainbowApplication application = RainbowApplication.getInstance();
            CacheManager cacheManager = application.getCacheManager();
            return cacheManager.isLayoutEmpty(400) && !PrefUtils.isPreviewDone(application);
        }
    }

    /**
     * Cold start requires the app in the foreground and a top-stories layout last modified at
     * least 12 hours ago. A last-modified time in the future gives a negative difference and
     * therefore false. After initFalseColdStartDefiner, this always returns false.
     */
    final boolean isColdStart() {
        if (coldStartDefiner != null) {
            return false;
        } else {
            final RainbowApplication application = RainbowApplication.getInstance();
            //even if the app in the background, do not do any coldstart activity
            if (!application.mIsAppForeground) {
                return false;
            }
            String topStoriesId = application.getConfig().getTopStoriesSectionId();
            SectionLayout layout = application.getCacheManager().getLayout(topStoriesId);
            long topStoriesLastModified = 0;
            if (layout != null) {
                topStoriesLastModified = layout.getLmt();
            }
            //If we don't have TopStories, treat the Current
            // StartState as Cold StartState and sync fully.
            long diff = System.currentTimeMillis() - topStoriesLastModified;
            // 1000 * 3600 * 12 = 43,200,000 ms. With no cached layout the last-modified time stays
            // 0, so the difference is the full current epoch time and the result is true.
            return diff > 0 && diff >= 1000 * 3600 * 12;
        }
    }

    /**
     * Setting either definer is one-way: nothing in this class clears it again.
     */
    final void initFalsePreviewDefiner() {
        previewDefiner = new PreviewDefiner() {
        };
    }

    final void initFalseColdStartDefiner() {
        coldStartDefiner = new ColdStartDefiner() {
        };
    }

    /**
     * Appends steps to strategies in run order. The context is captured by many anonymous steps
     * and used when they run, whereas syncContext supplies URLs and timeouts only while the list
     * is built.
     */
    public final void generateStrategies(final List<Syncer2.SyncerStrategy> strategies, final Context context, final SyncContext syncContext, final Bundle args) {
        {
            strategies.add(new LongTimeInBackgroundSyncerStrategy(RainbowApplication.getInstance()));
            // The condition reads the WiFi, background-data and foreground state each time
            // isSatisfy is called, and its answer decides whether the StopStrategy applies.
            strategies.add(new ConditionalStrategy(new StopStrategy(), new ConditionalStrategy.Condition() {
                @Override
                public boolean isSatisfy() {
                    final boolean onWiFi = ReachabilityUtil.isOnWiFi(context);
                    final boolean backgroundDataEnabled = PrefUtils.isBackgroundDataEnabled(context);
                    final boolean isAppForeground = RainbowApplication.getInstance().mIsAppForeground;

                    // Equivalent to: in the background and (off WiFi or background data disabled).
                    // Example: background on WiFi with background data on gives false, background
                    // on mobile data gives true, and the foreground always gives false.
                    final boolean cancelSync = (!onWiFi || !isAppForeground && !backgroundDataEnabled) && !isAppForeground;
                    if (cancelSync) {
                        RemoteLog.d("Sync Cancelled as user is not onWiFi and backgroundData is disabled", context);
                        Log.d(TAG, "Sync Cancelled as user is not onWiFi and backgroundData is disabled");
                    }
                    return cancelSync;
                }
            }));
        }

        {
            // Announces the start of a sync by posting a LayoutUpdateEvent with syncStarted set on
            // the default EventBus.
            strategies.add(new Syncer2.SyncerStrategy() {
                @Override
                protected Object run(Syncer2 syncer) {
                    LayoutUpdateEvent event = new LayoutUpdateEvent();
                    event.syncStarted = true;
                    EventBus.getDefault().post(event);
                    return null;
                }
            });
        }
        {
            boolean remove_old_bundles = false;
            {
                final RainbowApplication rainbow = RainbowApplication.getInstance();
                // The cache directory's size in MB is compared with the configured limit. Reaching
                // or passing the limit adds an extra cleanup step and forces a text-only sync.
                double currentDiskUsage = FileUtils.diskSizeInMBDouble(CacheManager.getTargetDir(context), false);

                double maxAllowedDiskSpace = rainbow.getConfig().getMaxAllowedDiskSpaceSize();
                if (currentDiskUsage >= maxAllowedDiskSpace) {
                    RemoteLog.m("Disk size is High ( " + currentDiskUsage + " mb ), should switch to Text Only", context, "file_stats");
                    remove_old_bundles = true;
                }
                if (remove_old_bundles) {
                    // This cleanup is given an empty obsolete list and null old and new super
                    // JSON, unlike the end-of-sync cleanup, which receives the real results.
                    strategies.add(new CleanUpStrategy() {
                        @Override
                        public List<String> getObsoleteEntries() {
                            return Collections.emptyList();
                        }

                        @Override
                        public List<SuperJson> getOldSuperJson() {
                            return null;
                        }

                        @Override
                        public SuperJson getNewSuperJson() {
                            return null;
                        }
                    });
                }
            }

            boolean textOnlySync = remove_old_bundles;

            final RainbowApplication rainbow = RainbowApplication.getInstance();
            long lastBackgroundTime = PrefUtils.getLastActivityBackgroundTime(rainbow);
            long current = System.currentTimeMillis();
            long firstSyncStartTime = PrefUtils.getFirstSyncTime(rainbow);
            // A negative stored value means no first sync was recorded, so the current time is
            // saved and used; on that run a background app measures its time from now, which gives
            // 0.
            if (firstSyncStartTime < 0) {
                firstSyncStartTime = current;
                PrefUtils.setFirstSyncTime(rainbow, firstSyncStartTime);
            }
            // The foreground counts as 0. Otherwise this is the time since the activity last went
            // to the background, or since the first sync when no background time is stored.
            // Example: 2 hours in the background, a 1-hour text-only timeout and no widget make
            // the sync text-only.
            long timeInBackground = rainbow.mIsAppForeground ? 0 : (lastBackgroundTime > 0 ? (current - lastBackgroundTime) : (current - firstSyncStartTime));
            strategies.add(new FirstTimeCleanUpStrategy());
            // A timeout of 0 or less disables the background-time rule, and the rule never applies
            // to users who have a widget. Being off WiFi alone forces text-only.
            if (textOnlySync ||
                    (!ReachabilityUtil.isOnWiFi(context)) ||
                    (syncContext.getTextOnlySyncTimeOut() > 0 && timeInBackground > syncContext.getTextOnlySyncTimeOut()
                            && !RainbowWidgetDataService.userHasWidget(rainbow))) {
                textOnlySync = true;
            }

            Log.d(TAG, "performTextOnlySync :" + textOnlySync + " isPreview() :" + isPreview() + " isColdStart() :" + isColdStart());


            // In a text-only sync the text-only manifest is the main one and no alternative is
            // fetched. Otherwise the full manifest is main and the text-only manifest is the
            // alternative that supplies secondary section versions.
            String mainManifestUrl = textOnlySync ? syncContext.getTextOnlySuperManifestLocation() : syncContext.getMainSuperManifestLocation();

            // Up to three attempts, as given to RetryStrategy; the manifest timeout wraps the
            // retries as a whole.
            final Syncer2.SyncerStrategy<SuperJsonMeta> mainManifestDownloader = new TimeOutStrategy<SuperJsonMeta>(
                    new RetryStrategy<SuperJsonMeta>(new NetworkManifestGettingStrategy(mainManifestUrl), 3),
                    syncContext.getManifestDownloadTimeOut());
            strategies.add(mainManifestDownloader);

            final Syncer2.SyncerStrategy<SuperJsonMeta> alternativeManifestDownloader;
            if (textOnlySync) {
                // Placeholder step whose run returns null, so no alternative manifest is produced
                // in a text-only sync.
                alternativeManifestDownloader = new Syncer2.SyncerStrategy() {
                    @Override
                    protected Object run(Syncer2 syncer) {
                        return null;
                    }
                };
            } else {
                final String alternativeManifestUrl = syncContext.getTextOnlySuperManifestLocation();
                // Unlike the main download, this one has three attempts but no timeout wrapper.
                alternativeManifestDownloader = new RetryStrategy<SuperJsonMeta>(new NetworkManifestGettingStrategy(alternativeManifestUrl), 3);
            }
            strategies.add(alternativeManifestDownloader);


            // Added after both downloads and reads their results. A missing meta or super JSON
            // becomes an empty section list, so without a main manifest the result is an empty
            // list, and without an alternative every meta keeps secondary null.
            final Syncer2.SyncerStrategy<List<SectionMeta>> sectionMetaMerger = new Syncer2.SyncerStrategy<List<SectionMeta>>() {

                @Override
                protected List<SectionMeta> run(Syncer2 syncer) {
                    SuperJson mainSuperJson = null;
                    SuperJson alternativeSuperJson = null;
                    List<Section> mainSections;
                    List<Section> alternativeSections;

                    {
                        SuperJsonMeta meta = mainManifestDownloader.strategyResult.promise;
                        if (meta != null) {
                            mainSuperJson = meta.superJson;
                        }
                        mainSections = mainSuperJson != null ? mainSuperJson.getSections() : Collections.<Section>emptyList();
                    }
                    {
                        SuperJsonMeta meta = alternativeManifestDownloader.strategyResult.promise;
                        if (meta != null) {
                            alternativeSuperJson = meta.superJson;
                        }
                        alternativeSections = alternativeSuperJson == null ? Collections.<Section>emptyList() : alternativeSuperJson.getSections();
                    }

                    List<SectionMeta> sectionsMetas = new ArrayList<SectionMeta>();
                    // Pairs each main section with the alternative section of the same name. If
                    // several alternatives share a name, the last one wins. Example: main [Home,
                    // Sports] and alternative [Sports] give Home with no secondary and Sports with
                    // the alternative Sports as its secondary.
                    for (Section mainSection : mainSections) {
                        SectionMeta sectionMeta = new SectionMeta();
                        sectionMeta.primary = mainSection;
                        for (Section alternativeSection : alternativeSections) {
                            if (mainSection.getName().equals(alternativeSection.getName())) {
                                sectionMeta.secondary = alternativeSection;
                            }
                        }
                        sectionsMetas.add(sectionMeta);
                    }
                    return sectionsMetas;
                }
            };
            strategies.add(sectionMetaMerger);

            // Exposes the two download results to SuperJsonMergerStrategy; the forced cleanup
            // condition, the super JSON update and the end-of-sync cleanup read its merged result.
            final SuperJsonMergerStrategy superJsonMerger = new SuperJsonMergerStrategy() {
                @Override
                public SuperJsonMeta getMainSuperJsonMeta() {
                    return mainManifestDownloader.strategyResult.promise;
                }

                @Override
                public SuperJsonMeta getAlternativeSuperJsonMeta() {
                    return alternativeManifestDownloader.strategyResult.promise;
                }
            };
            strategies.add(superJsonMerger);
            final ForceCleanUpStrategy forceUpdateCleanup = new ForceCleanUpStrategy();
            // The forced cleanup applies only when the merged main super JSON has a force-update
            // value equal to "clear". A missing merge result or main entry means no forced
            // cleanup.
            strategies.add(new ConditionalStrategy(forceUpdateCleanup, new ConditionalStrategy.Condition() {
                @Override
                public boolean isSatisfy() {
                    SuperJsonMerger superJsonMerger1 = superJsonMerger.strategyResult.promise;
                    if (superJsonMerger1 != null && superJsonMerger1.mainSJ != null) {
                        return "clear".equals(superJsonMerger1.mainSJ.superJson.getForceUpdate());
                    }
                    return false;
                }
            }));

            final OldSuperJsonGetter oldSuperJsonGetter = new OldSuperJsonGetter();
            strategies.add(oldSuperJsonGetter);


            // Built from the merged section metas and the old super JSON getter, and passed to the
            // section-list sync below as its filterer.
            final Syncer2.SyncerStrategy<List<SectionMeta>> sectionFilterer = new SectionFiltererStrategy(sectionMetaMerger, oldSuperJsonGetter);
            strategies.add(sectionFilterer);

            strategies.add(new Syncer2.SyncerStrategy() {
                @Override
                protected Object run(Syncer2 syncer) {
                    Log.d("Syncer2", "AdInitStrategy");
                    // Clears and resets ads only when the preferences indicate that the configured
                    // ad tag update interval calls for it; otherwise this step does nothing.
                    if (PrefUtils.shouldClearAndResetAds(syncer.context, RainbowApplication.getInstance().getConfig().getAdTagUpdateInterval())) {
                        AdService.adService.setTags(true);
                        AdService.adService.clearAndResetAds();
                    }
                    return null;
                }
            });

            // Tool sections are fetched with three attempts under the manifest timeout, and
            // UpdateRainbowToolSectionsStrategy is handed this step to apply its result.
            final Syncer2.SyncerStrategy rainbowTools = new TimeOutStrategy<>(new RetryStrategy<>(new RainbowToolSectionsGettingStrategy(), 3), syncContext.getManifestDownloadTimeOut());
            strategies.add(rainbowTools);
            strategies.add(new UpdateRainbowToolSectionsStrategy(rainbowTools));

            RainbowToolSectionsGetter rainbowToolSectionsGetter = new RainbowToolSectionsGetter();
            strategies.add(rainbowToolSectionsGetter);
            // Each of these steps is built from the one before it: the tool sections getter, the
            // bundle-free filter, AlwaysFetchTopStoriesStrategy, then the bundle-free layout
            // download.
            final Syncer2.SyncerStrategy<List<Section>> bundleFreeSectionFilter = new BundleFreeSectionFilterStrategy(rainbowToolSectionsGetter);
            strategies.add(bundleFreeSectionFilter);

            final Syncer2.SyncerStrategy< List<Section>> finalSectionFilterer = bundleFreeSectionFilter;
            final AlwaysFetchTopStoriesStrategy alwaysFetchTopStories = new AlwaysFetchTopStoriesStrategy(finalSectionFilterer);
            strategies.add(alwaysFetchTopStories);

            // The hooks mirror those of the section-list sync below, except that the timer key
            // uses the section id instead of the name.
            strategies.add(new DownloadAndProcessBundleFreeSectionLayoutsStrategy(alwaysFetchTopStories) {

                @Override
                public void onSectionSyncStart(Section section) {
                    if (section.getId() != null) {
                        String event = "front_refresh_" + section.getId().toLowerCase();
                        EventTimerLog.startTimingEvent(event, event, "preview=" + isPreview());
                    }
                }

                @Override
                public void onSectionSynced(SyncerTimingBean syncerTimingBean) {
                    syncerTimingBean.preview = isPreview();
                    syncerTimingBean.foreground = RainbowApplication.getInstance().mIsAppForeground;
                    if (syncerTimingBean.sectionName != null) {
                        RemoteLog.d(syncerTimingBean.debugToString() + ";", context, "syncer");
                        RemoteLog.m(syncerTimingBean.metricsToString() + ";", context, "syncer");
                    }

                }

            });
            // Comics and image prefetch steps are added after the bundle-free layouts and before
            // the bundle section sync.
            strategies.add(new ComicsDownloadStrategy());

            strategies.add(new ImagePrefetchStrategy());


            // Per-section sync of bundle sections driven by sectionFilterer. Its result is the
            // list that the end-of-sync cleanup treats as obsolete entries.
            final Syncer2.SyncerStrategy<List<String>> syncSectionListStrategy = new SyncSectionListStrategy(oldSuperJsonGetter, superJsonMerger, sectionFilterer) {

                @Override
                public Syncer2.SyncerStrategy<List<String>> createBundleProcessStrategy(File bundleFile, Section section) {
                    Syncer2.SyncerStrategy<List<String>> bundleProcessStrategy = new BundleProcessStrategy(bundleFile, section);
                    if (isPreview()) {//remove the bundle after processing if preview
                        bundleProcessStrategy = new DeleteOnCompleteStrategy<>(bundleFile, bundleProcessStrategy);
                    }
                    return bundleProcessStrategy;
                }

                @Override
                public void onSectionSynced(SyncerTimingBean syncerTimingBean) {
                    if(syncerTimingBean==null){
                        return;
                    }
                    syncerTimingBean.preview = isPreview();
                    syncerTimingBean.foreground = RainbowApplication.getInstance().mIsAppForeground;
                    if (syncerTimingBean.sectionName != null) {
                        RemoteLog.d(syncerTimingBean.debugToString() + ";", context, "syncer");
                        RemoteLog.m(syncerTimingBean.metricsToString() + ";", context, "syncer");
                    }

                }

                @Override
                public Syncer2.SyncerStrategy<BundleDownloadStrategy.BundleDownloadResult> createDownloadStrategy(SectionMeta sectionMeta, Map<String, Date> oldETags) {
                    // forceVersion 1 keeps the primary version, 2 switches to the secondary one
                    if (sectionMeta.forceVersion == 1 || sectionMeta.secondary == null) {
                        // Drabebex first, plain HTTP if drabebex fails.
                        DrabebexBundleDownloadStrategy drabebexBundleDownloadStrategy = new DrabebexBundleDownloadStrategy(sectionMeta.primary, oldETags);
                        HttpBundleDownloadStrategy httpBundleDownloadStrategy = new HttpBundleDownloadStrategy(sectionMeta.primary, oldETags);
                        FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult> bundleDownloadStrategies = new FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult>(drabebexBundleDownloadStrategy, httpBundleDownloadStrategy, new BundleFailDetector());
                        return bundleDownloadStrategies;
                    } else if (sectionMeta.forceVersion == 2) {
                        Section secondaryVersion = sectionMeta.secondary;
                        DrabebexBundleDownloadStrategy drabebexBundleDownloadStrategy = new DrabebexBundleDownloadStrategy(secondaryVersion, oldETags);
                        HttpBundleDownloadStrategy httpBundleDownloadStrategy = new HttpBundleDownloadStrategy(secondaryVersion, oldETags);
                        FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult> bundleDownloadStrategies = new FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult>(drabebexBundleDownloadStrategy, httpBundleDownloadStrategy, new BundleFailDetector());
                        return bundleDownloadStrategies;
                    } else {
                        // both versions available: primary on WiFi, secondary otherwise
                        DrabebexBundleDownloadStrategy primaryDrabebexBundleDownloadStrategy = new DrabebexBundleDownloadStrategy(sectionMeta.primary, oldETags);
                        HttpBundleDownloadStrategy primaryHttpBundleDownloadStrategy = new HttpBundleDownloadStrategy(sectionMeta.primary, oldETags);
                        DrabebexBundleDownloadStrategy secondaryDrabebexBundleDownloadStrategy = new DrabebexBundleDownloadStrategy(sectionMeta.secondary, oldETags);
                        HttpBundleDownloadStrategy secondaryHttpBundleDownloadStrategy = new HttpBundleDownloadStrategy(sectionMeta.secondary, oldETags);
                        // Http download chain
                        FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult> primarySecondaryDownload = new FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult>(primaryHttpBundleDownloadStrategy, secondaryHttpBundleDownloadStrategy, new BundleFailDetector());
                        // Off WiFi this is the secondary HTTP download alone; on WiFi it is the
                        // primary HTTP download with the secondary as its fallback.
                        SelectorStrategy<BundleDownloadStrategy.BundleDownloadResult> httpPriorityStrategy = new SelectorStrategy<>(primarySecondaryDownload, secondaryHttpBundleDownloadStrategy, new OnWifiSelector<BundleDownloadStrategy.BundleDownloadResult>());
                        // Drabebex download chain
                        SelectorStrategy<BundleDownloadStrategy.BundleDownloadResult> drabebexPriorityFirstStrategy = new SelectorStrategy<>(primaryDrabebexBundleDownloadStrategy, secondaryDrabebexBundleDownloadStrategy, new OnWifiSelector<BundleDownloadStrategy.BundleDownloadResult>());
                        // Drabebex is a priority.
                        FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult> drabeBexPriorityStrategy = new FallbackStrategy<BundleDownloadStrategy.BundleDownloadResult>(drabebexPriorityFirstStrategy, httpPriorityStrategy, new BundleFailDetector());
                        // Overall: primary drabebex on WiFi, else secondary drabebex. If that fails, the
                        // HTTP chain above runs.
                        return drabeBexPriorityStrategy;
                    }
                }

                final class OnWifiSelector<T> implements SelectorStrategy.Selector<T> {
                    @Override
                    public Syncer2.SyncerStrategy<T> select(Syncer2.SyncerStrategy<T> s1, Syncer2.SyncerStrategy<T> s2) {
                        // WiFi is checked through the context captured from generateStrategies,
                        // each time select is called.
                        return ReachabilityUtil.isOnWiFi(context) ? s1 : s2;
                    }
                }

                final class BundleFailDetector implements FallbackStrategy.FailDetector {
                    @Override
                    public boolean isFailed(Object result) {
                        BundleDownloadStrategy.BundleDownloadResult bundleResult = (BundleDownloadStrategy.BundleDownloadResult) result;
                        // Null or status FAIL counts as a failure; an argument that is not a
                        // BundleDownloadResult throws ClassCastException at the cast.
                        return bundleResult == null || bundleResult.status == BundleDownloadStrategy.BundleDownloadResult.Status.FAIL;
                    }
                }

                @Override
                public Syncer2.SyncerStrategy getAdInjectorStrategy() {
                    return new AdInjectorStrategy();
                }

                @Override
                public void onSectionPreSync(Section section, Map<String, Date> oldETags) {

                    ResourceManifest bundle = section.getBundle();
                    Date bundleETag  = null;
                    if(oldETags!=null){
                        bundleETag = oldETags.get(bundle.getUrl());
                        if(bundleETag!=null){
                            bundleETag.getTime();
                        }
                    }

                }



                @Override
                public void onSectionSyncStart(Section section) {
                    if (section.getName() != null) {
                        String event = "front_refresh_" + section.getName().toLowerCase();
                        EventTimerLog.startTimingEvent(event, event, "preview=" + isPreview());
                    }
                }
            };
            strategies.add(syncSectionListStrategy);

            // Added after the section-list sync and built on the same merger result.
            strategies.add(new UpdateSuperJsonStrategy(superJsonMerger));

            // Evaluated once while the list is built: in preview or cold start, the bundle cleanup
            // and horoscope steps are left out of this run entirely.
            if (isPreview() || isColdStart()) {
                RemoteLog.d("Skipping Cleanup as isPreview=" + isPreview() + "or isColdStart=" + isColdStart(), context, "syncer");
            } else {
                // Given the obsolete entries from the section-list sync, the old super JSON list
                // and the new main super JSON, which is null when there is no merge result or main
                // entry.
                strategies.add(new CleanUpStrategy() {
                    @Override
                    public List<String> getObsoleteEntries() {
                        return syncSectionListStrategy.strategyResult.promise;
                    }

                    @Override
                    public List<SuperJson> getOldSuperJson() {
                        return oldSuperJsonGetter.strategyResult.promise;
                    }

                    @Override
                    public SuperJson getNewSuperJson() {
                        SuperJson result = null;
                        if (superJsonMerger.strategyResult.promise != null && superJsonMerger.strategyResult.promise.mainSJ != null) {
                            result = superJsonMerger.strategyResult.promise.mainSJ.superJson;
                        }
                        return result;
                    }
                });
                String horoscopeLocation = syncContext.getHoroscopeLocation();
                strategies.add(new DownloadHoroscopeStrategy(horoscopeLocation));
                strategies.add(new DebugHoroscopeInjectorStrategy(horoscopeLocation));

            }
            // Added in every sync, preview or not, unlike the cleanup above.
            strategies.add(new BundleFreeCleanUpStrategy());
            strategies.add(new Syncer2.SyncerStrategy() {
                @Override
                protected Object run(Syncer2 syncer) {
                    // Reports the end of the sync to progress listeners before the layout or
                    // preview-finished event that follows.
                    ProgressUpdateEvent event = new ProgressUpdateEvent();
                    event.syncFinished = true;
                    EventBus.getDefault().post(event);
                    return null;
                }
            });
            // Chosen at build time. After a preview or cold-start run, initFalseColdStartDefiner
            // makes isColdStart return false for lists this factory builds later; isPreview is not
            // changed by it.
            if (isPreview() || isColdStart()) {
                strategies.add(new Syncer2.SyncerStrategy() {
                    @Override
                    protected Object run(Syncer2 syncer) {
                        EventBus.getDefault().post(new PreviewSyncFinishedEvent());
                        initFalseColdStartDefiner();
                        return null;
                    }
                });
            } else {
                strategies.add(new Syncer2.SyncerStrategy() {
                    @Override
                    protected Object run(Syncer2 syncer) {
                        LayoutUpdateEvent event = new LayoutUpdateEvent();
                        event.syncFinished = true;
                        EventBus.getDefault().post(event);
                        return null;
                    }
                });
            }

            strategies.add(new Syncer2.SyncerStrategy() {
                @Override
                protected Object run(Syncer2 syncer) {
                    if (ReachabilityUtil.isConnectedOrConnecting(context)) {
                        Intent mLogIntent = new Intent(context, LogFileUploader.class);
                        // The network type extra is 0 on WiFi and 1 otherwise; with no connection
                        // at all, no upload is started.
                        mLogIntent.putExtra("paramNetworkType", ReachabilityUtil.isOnWiFi(context) ? 0 : 1);
                        context.startService(mLogIntent);
                    }
                    return null;
                }
            });
            strategies.add(new Syncer2.SyncerStrategy() {
                @Override
                protected Object run(Syncer2 syncer) {
                    // Added last, after every other step in the list.
                    PrefUtils.setLastSyncedTime(context, System.currentTimeMillis());
                    return null;
                }
            });
        }

    }

    /**
     * Step that sets the preview definer, after which isPreview() returns false for this factory.
     */
    final class PreviewDefinerStrategy extends Syncer2.SyncerStrategy {
        @Override
        protected Object run(Syncer2 syncer) {
            initFalsePreviewDefiner();
            return null;
        }
    }

    /**
     * Marker interfaces with no members; only whether the factory holds an instance matters.
     */
    interface PreviewDefiner {
    }

    interface ColdStartDefiner {
    }
}
