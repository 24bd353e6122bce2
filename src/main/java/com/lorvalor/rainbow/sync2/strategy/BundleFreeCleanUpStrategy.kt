/*
 * Deletes cached files, and their entries, dated before a cutoff of a set number of days back
 * (three through the public constructor), then logs how much space was freed. The result is always
 * null, since the strategy runs only for its side effects.
 */
package com.lorvalor.rainbow.sync2.strategy

import android.util.Log
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.sync2.Syncer2
import java.util.Calendar

class BundleFreeCleanUpStrategy private constructor(private val numberOfDays: Int) : Syncer2.SyncerStrategy<Any?>() {

    /**
     * The public entry point fixes the age limit at three days; only the private constructor
     * accepts another count.
     */
    constructor() : this(3)

    override fun run(syncer2: Syncer2): Any? {
        val cacheManager = syncer2.syncContext.cacheManager
        val cal = Calendar.getInstance()
        // The cutoff is measured back from the current moment: run at noon on day 10 with 3 days,
        // it removes entries dated before noon on day 7.
        cal.add(Calendar.DAY_OF_YEAR, -numberOfDays)
        val diskSpaceCleared = cacheManager.deleteFileEntryAndFilesBeforeDate(cal.time)
        if (diskSpaceCleared > 0) {
            Log.d("Syncer2", "BundleFreeCleanUpStrategy disk space cleared = $diskSpaceCleared MB")
            // Only syncs started from a push report the freed space remotely, under the file_stats
            // tag; nothing is logged when nothing was freed.
            if (syncer2.extras.getBoolean("EXTRA_FROM_PUSH")) {
                val message = "disk space cleared after cleanup = $diskSpaceCleared"
                val application = RainbowApplication.getInstance()
                RemoteLog.m("Syncer2", message, application.applicationContext, "file_stats")
            }
        }
        return null
    }
}
