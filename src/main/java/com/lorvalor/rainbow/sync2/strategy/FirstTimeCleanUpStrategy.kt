/*
 * Runs two one-off cleanups, each guarded by its own preference flag so that it runs only while
 * that flag is unset. The second-cleanup check comes first and clears the sync context's lmt
 * storage. The first cleanup scans every cached super JSON, collects every named layout other than
 * bundle-ads and horoscopes, and then removes those layouts from the cache map and persists the
 * map. The result is always null.
 */
package com.lorvalor.rainbow.sync2.strategy

import android.util.Log
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.sync2.Syncer2
import java.util.LinkedList

class FirstTimeCleanUpStrategy : Syncer2.SyncerStrategy<Any?>() {
    override fun run(syncer2: Syncer2): Any? {
        if (!PrefUtils.isSecondCleanUpDoneForBundleFree(syncer2.context)) {
            val syncContext = syncer2.syncContext
            // Here the flag is set only after clear returns, so if clear throws, this cleanup runs
            // again on the next sync.
            syncContext.lmtStorage.clear()
            PrefUtils.setSecondCleanUpDoneForBundleFree(syncer2.context, true)
        }
        if (!PrefUtils.isFirstCleanUpDoneForBundleFree(syncer2.context)) {
            // Unlike the step above, this flag is set before any work, so an exception during the
            // scan or removal does not lead to a retry.
            PrefUtils.setFirstCleanUpDoneForBundleFree(syncer2.context, true)
            val syncContext = syncer2.syncContext
            val cacheManager = syncContext.cacheManager
            // A name found in several super JSON entries is added once for each entry, and the
            // duplicates are passed on to removeLayoutsFromMap.
            val sectionsToBeDeletedList = LinkedList<String?>()
            for (json in cacheManager.superJson) {
                if (json != null) {
                    val sections = json.sections
                    if (sections != null) {
                        for (sectionLayout in sections) {
                            // Null entries, null section lists and unnamed layouts are skipped,
                            // and only bundle-ads and horoscopes survive the cleanup.
                            if (sectionLayout != null && sectionLayout.name != null && "bundle-ads" != sectionLayout.name && "horoscopes" != sectionLayout.name) {
                                sectionsToBeDeletedList.add(sectionLayout.name)
                                Log.d("Syncer2", "Section to be removed " + sectionLayout.name)
                            }
                        }
                    }
                }
            }
            // When no layout qualified, nothing is removed and the database is not written.
            if (!sectionsToBeDeletedList.isEmpty()) {
                cacheManager.removeLayoutsFromMap(sectionsToBeDeletedList)
                cacheManager.writeLayoutToDb()
                Log.d("Syncer2", "FirstTimeCleanUpStrategy sections to be removed " + sectionsToBeDeletedList.size + " ")
            }
        }
        return null
    }
}
