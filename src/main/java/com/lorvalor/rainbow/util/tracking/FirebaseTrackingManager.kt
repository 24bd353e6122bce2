/*
 * Collects tracked actions and their string parameters in a shared queue. It sends them to
 * Firebase Analytics once ten are waiting, or whenever dispatchEventsNow is called. Action names
 * and parameter keys pass through paramName before they are queued.
 */
package com.lorvalor.rainbow.util.tracking

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Queues tracked actions and hands them to the analytics service in batches. */
class FirebaseTrackingManager(context: Context?) {
    val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    private val pending = ArrayList<Pair<String, Bundle>>()

    fun trackAction(action: String, measurementMap: MeasurementMap<String, Any?>) {
        val params = Bundle()
        for ((key, value) in measurementMap) {
            // Entries with a null key or a null value are dropped, and every other value is stored
            // as its toString.
            if (key != null && value != null) params.putString(paramName(key), value.toString())
        }
        // The size is read under the same lock as the add, so each caller sees a count that
        // includes its own entry.
        val size = synchronized(pending) {
            pending.add(Pair(paramName(action), params))
            pending.size
        }
        if (size >= BATCH_SIZE) dispatchEventsNow()
    }

    fun dispatchEventsNow() {
        // Copying and clearing under the lock lets logEvent run outside it, and actions queued
        // meanwhile wait for the next flush.
        val batch = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        for ((name, params) in batch) firebaseAnalytics.logEvent(name, params)
    }

    /**
     * For example, "share-article now" becomes "share_article_now". A name made only of symbols,
     * such as "--", trims to empty and becomes "event". The result is then cut to at most 40
     * characters.
     */
    private fun paramName(raw: String): String =
        raw.replace(Regex("[^A-Za-z0-9_]"), "_").trim('_').ifEmpty { "event" }.take(40)

    companion object {
        private const val BATCH_SIZE = 10
    }
}
