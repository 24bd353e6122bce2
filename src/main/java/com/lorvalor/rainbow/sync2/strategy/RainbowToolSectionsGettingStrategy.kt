/*
 * Requests the sections service URL from the sync context, parses the JSON body with Gson, and
 * returns the sections as a mutable list. A missing URL, a null network response, an absent or
 * empty section list, or a parse failure all yield null.
 */
package com.lorvalor.rainbow.sync2.strategy

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.lorvalor.rainbow.model.RainbowToolResponse
import com.lorvalor.rainbow.model.Section
import com.lorvalor.rainbow.sync2.Syncer2
import com.lorvalor.rainbow.util.Utils

class RainbowToolSectionsGettingStrategy : Syncer2.SyncerStrategy<List<Section>>() {
    override fun run(syncer2: Syncer2): List<Section>? {
        return fetchRainbowToolSections(syncer2)
    }


    private fun fetchRainbowToolSections(syncer2: Syncer2): List<Section>? {
        var sectionList: MutableList<Section>? = null
        val url = syncer2.syncContext.sectionsServiceUrl ?: return null
        val networkResponse = Utils.makeNetworkRequest(url) ?: return null
        val sectionsJson = networkResponse.response
        try {
            val rainbowToolResponse = Gson().fromJson(sectionsJson, RainbowToolResponse::class.java)
            if (rainbowToolResponse?.sections != null && !rainbowToolResponse.sections.isEmpty()) {
                sectionList = rainbowToolResponse.sections.toMutableList()
            }
        } catch (ex: Exception) {
            // unparsable response: no sections
        } catch (ex: IncompatibleClassChangeError) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
        return sectionList
    }
}
