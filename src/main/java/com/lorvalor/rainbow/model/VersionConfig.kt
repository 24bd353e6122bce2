/*
 * Holds the version codes that should be prompted to update, plus a force-update flag.
 * updateConfig changes an existing instance in place: it appends codes and overwrites the flag.
 */
package com.lorvalor.rainbow.model

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

data class VersionConfig(val versionCodesToUpdate: MutableList<Int>, var isForceUpdate: Boolean) {
    companion object {
        val TAG = VersionConfig::class.java.simpleName

        fun updateConfig(json: JSONObject?, config: VersionConfig) {
            if (json != null) {
                setConfig(json, "versionCodesToUpdate", config.versionCodesToUpdate)
                // A missing forceUpdate sets the flag to false.
                config.isForceUpdate = json.optBoolean("forceUpdate")
            }
        }

        // Appends the integer entries of the array under [key] to [list].
        private fun setConfig(config: JSONObject, key: String, list: MutableList<Int>) {
            try {
                if (config.has(key)) {
                    // Entries that are not Int values are skipped. A value that is not an array
                    // throws, is logged, and leaves the list unchanged.
                    val jsonArray = config.getJSONArray(key)
                    (0 until jsonArray.length()).mapNotNull { jsonArray.get(it) as? Int }.forEach { list.add(it) }
                }
            } catch (e: JSONException) {
                val message = "JSON error %s"
                Log.d(TAG, String.format(message, key), e)
            }

        }
    }

    /**
     * Starts with an empty mutable list so updateConfig can append to it.
     */
    constructor() : this(
        versionCodesToUpdate = ArrayList(),
        isForceUpdate = false)
}
