/*
 * Runs the cache manager's updateSavedEntry for one URL on a background thread. It passes the
 * configured top-stories section id and true, and returns null.
 */
package com.lorvalor.rainbow.cache

import android.os.AsyncTask
import com.lorvalor.rainbow.RainbowApplication

class UpdateSavedEntryTask constructor(private val url: String) : AsyncTask<Void?, Void?, Any?>() {

    override fun doInBackground(vararg voids: Void?): Any? {
        val rainbowApplication = RainbowApplication.getInstance()
        val cacheManager = rainbowApplication.cacheManager
        val rainbowApplication1 = RainbowApplication.getInstance()
        val config = rainbowApplication1.config
        cacheManager.updateSavedEntry(url, config.topStoriesSectionId, true)
        return null
    }
}
