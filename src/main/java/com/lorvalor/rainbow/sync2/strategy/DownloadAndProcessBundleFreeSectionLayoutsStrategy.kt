/*
 * Walks the sections from another strategy and fetches each section's layout JSON unless the
 * cached copy is at least as new. A fetched layout is parsed with Gson into a SectionLayout,
 * tagged with the section id and name, put into the cache manager's map, written to the database
 * and then processed by ProcessBundleFreeSectionLayoutsStrategy; a current cached layout is only
 * reprocessed. Progress and layout updates go out over EventBus, and an ad-injection pass follows
 * each section. Subclasses implement onSectionSyncStart, which fires only before a download, and
 * onSectionSynced, which fires once for every section with its SyncerTimingBean.
 */
package com.lorvalor.rainbow.sync2.strategy

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.lorvalor.rainbow.event.LayoutUpdateEvent
import com.lorvalor.rainbow.event.ProgressUpdateEvent
import com.lorvalor.rainbow.model.Section
import com.lorvalor.rainbow.model.SectionLayout
import com.lorvalor.rainbow.model.SyncerTimingBean
import com.lorvalor.rainbow.sync2.Syncer2
import com.lorvalor.rainbow.util.Utils
import de.greenrobot.event.EventBus

/**
 * The wrapped strategy supplies the sections through its promise, so it must have completed before
 * run is called.
 */
abstract class DownloadAndProcessBundleFreeSectionLayoutsStrategy(private val rainbowToolSectionsGetterStrategy: Syncer2.SyncerStrategy<List<Section>>) : Syncer2.SyncerStrategy<Any?>() {

    private fun run_2(syncer2: Syncer2): Any? {
        val context = syncer2.syncContext
        val cm = context.cacheManager
        // A null or empty list means nothing is processed and no events are posted.
        val sections = rainbowToolSectionsGetterStrategy.promise
        if (sections != null && !sections.isEmpty()) {
            val extras = syncer2.extras
            // Progress runs from 1 to the section count in loop order; with 4 sections the events
            // report 1/4, 2/4, 3/4 and 4/4.
            val totalDownloadTaskCount = sections.size
            var completedTaskCount = 0
            for (s in sections) {
                val displayName = s.displayName
                val sectionId = s.id
                // A section without a layout yields null fields and is skipped below.
                val contentUrl = s.layout?.contentUrl
                val lmt = s.layout?.lmt
                val syncerTimingBean = SyncerTimingBean()
                var processingFailed = false
                if (displayName != null && contentUrl != null && sectionId != null && lmt != null) {
                    val layoutList = cm.getLayouts(arrayListOf(sectionId))
                    // Compares the section's lmt with the first cached layout for that id; an
                    // equal or newer cache counts as current. Section lmt 100 against cached 100
                    // skips the download, while 101 triggers it.
                    if (layoutList.isNotEmpty() && lmt <= layoutList[0].lmt) {
                        Log.d("Syncer2", "We already have the latest section for " + sectionId + " so not downloading." + " Checking if all articles are latest")
                        val layout = layoutList[0]
                        // The cached layout is still processed to check its articles, but no
                        // timing is filled in on this path, so onSectionSynced gets a bean with
                        // its default values.
                        ProcessBundleFreeSectionLayoutsStrategy(sectionId, layout).process(syncer2)
                        postProgress(totalDownloadTaskCount, ++completedTaskCount)
                    } else {
                        Log.d("Syncer2", "Downloading section $sectionId")
                        // The push flag is recorded at this point only on the download path.
                        syncerTimingBean.isTriggeredByPush = extras.getBoolean("EXTRA_FROM_PUSH")
                        onSectionSyncStart(s)
                        val started = System.currentTimeMillis()
                        val responsePromise = Utils.makeNetworkRequest(contentUrl)
                        // A null request result skips ad injection and the LayoutUpdateEvent for
                        // this section; progress and onSectionSynced still run, since
                        // onSectionSyncStart already ran.
                        if (responsePromise == null) {
                            postProgress(totalDownloadTaskCount, ++completedTaskCount)
                            onSectionSynced(syncerTimingBean)
                            continue
                        }
                        val downloaded = System.currentTimeMillis()
                        // Every section counts once, whether downloaded, cached or skipped, so
                        // the last event reports all sections completed.
                        postProgress(totalDownloadTaskCount, ++completedTaskCount)
                        val response = responsePromise.response
                        try {
                            val gson = Gson()
                            // A JSON syntax error thrown by Gson reaches the generic Exception
                            // handler below, which marks the section failed so no update event is
                            // posted.
                            val section = gson.fromJson<SectionLayout>(response, SectionLayout::class.java)
                            val stories = section?.articles
                            // A layout that parses but has no articles is neither cached nor
                            // processed, yet processingFailed stays false, so the update event is
                            // still posted for it.
                            if (section != null && stories != null && !stories.isEmpty()) {
                                Log.d("Syncer2", "DownloadBundleFreeSectionsStrategy section downloaded and parsed for $sectionId")
                                // The layout's url becomes its content URL and the display name
                                // becomes its name, and each article is stamped with the section
                                // id and name, before the layout is cached.
                                section.contentUrl = section.url
                                section.name = displayName
                                for (article in stories) {
                                    article.sectionId = sectionId
                                    article.sectionName = displayName
                                }
                                // Cached under the section id, the same key that the getLayouts
                                // check above looks up.
                                cm.putLayoutIntoMap(sectionId, section)
                                cm.writeLayoutToDb()
                                val processLayoutStrategy = ProcessBundleFreeSectionLayoutsStrategy(
                                        sectionId,
                                        section)
                                val started1 = System.currentTimeMillis()
                                processLayoutStrategy.process(syncer2)
                                val finished1 = System.currentTimeMillis()
                                // Reads the processing strategy's own timing bean through
                                // SyncerTimingBeanStrategy; its push flag and its data and image
                                // times are copied into this section's bean.
                                val processLayoutSyncerTimingBean = (processLayoutStrategy as SyncerTimingBeanStrategy).syncerTimingBean
                                syncerTimingBean.isTriggeredByPush = processLayoutSyncerTimingBean.isTriggeredByPush
                                syncerTimingBean.dataProcessingTime = processLayoutSyncerTimingBean.dataProcessingTime
                                syncerTimingBean.imageProcessingTime = processLayoutSyncerTimingBean.imageProcessingTime
                                // Download time covers only the network request and total
                                // processing time covers only process(), so 300 ms plus 120 ms
                                // gives a section sync time of 420 ms.
                                syncerTimingBean.downloadTime = downloaded - started
                                syncerTimingBean.totalProcessingTime = finished1 - started1
                                syncerTimingBean.totalSectionSyncTime = syncerTimingBean.downloadTime + syncerTimingBean.totalProcessingTime
                                syncerTimingBean.sectionName = sectionId
                            } else {
                                "DownloadBundleFreeSectionsStrategy null or empty for $contentUrl"
                            }
                        } catch (e: IncompatibleClassChangeError) {
                            Log.e("Syncer2", "DownloadBundleFreeSectionsStrategy exception for $contentUrl", e)
                            processingFailed = true
                            FirebaseCrashlytics.getInstance().recordException(e)
                        } catch (ex: Exception) {
                            Log.e("Syncer2", "DownloadBundleFreeSectionsStrategy exception for $contentUrl", ex)
                            processingFailed = true
                        }

                    }
                } else {
                    // A section missing its name, content URL, id or lmt is not downloaded, but it
                    // still counts toward progress and still gets the ad pass and an update event.
                    StringBuilder("Not downloading section ").append(displayName).append(" ").append(contentUrl).append(" ").append(sectionId)
                    postProgress(totalDownloadTaskCount, ++completedTaskCount)
                }
                // Runs for every section that reaches this point, including cache hits and sections
                // missing fields; the update event is skipped when processing failed. The event
                // names the section id, the key its layout is cached under; it may be null for a
                // section missing fields.
                val adInjectStrategy = AdInjectorStrategy()
                adInjectStrategy.process(syncer2)
                if (!processingFailed) {
                    val layoutUpdateEvent = LayoutUpdateEvent()
                    layoutUpdateEvent.layoutsUpdatedList.add(sectionId)
                    EventBus.getDefault().post(layoutUpdateEvent)
                }
                onSectionSynced(syncerTimingBean)
            }
        }
        return null
    }

    /**
     * Each call posts a new event holding running totals, not a delta.
     */
    private fun postProgress(total: Int, completed: Int) {
        val event = ProgressUpdateEvent()
        event.totalDownloadTasks = total
        event.completedTaskCount = completed
        EventBus.getDefault().post(event)
    }

    /**
     * Delegates straight to run_2, which always returns null.
     */
    override fun run(syncer2: Syncer2): Any? {
        return this.run_2(syncer2)
    }

    /**
     * Called just before a section's download begins; cached and skipped sections never reach it.
     */
    protected abstract fun onSectionSyncStart(section: Section)

    /**
     * Called exactly once per section, on every path through the loop, with that section's timing
     * bean.
     */
    protected abstract fun onSectionSynced(syncerTimingBean: SyncerTimingBean)
}
