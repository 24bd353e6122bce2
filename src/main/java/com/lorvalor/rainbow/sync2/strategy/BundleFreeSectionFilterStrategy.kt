/*
 * Narrows the sections from the wrapped strategy to the top-stories section when the sync context
 * asks for only that, and otherwise passes all of them through. It reads the wrapped strategy's
 * promise, so that strategy must run first. The returned list is never null, though it can be
 * empty.
 */
package com.lorvalor.rainbow.sync2.strategy

import android.util.Log
import com.lorvalor.rainbow.model.Section
import com.lorvalor.rainbow.sync2.Syncer2

class BundleFreeSectionFilterStrategy(private val rTSG: Syncer2.SyncerStrategy<MutableList<Section>?>) : Syncer2.SyncerStrategy<MutableList<Section>?>() {

    override fun run(syncer2: Syncer2): MutableList<Section> {

        val sectionList: MutableList<Section>? = rTSG.getPromise()
        val syncOnlyTopSection: Boolean = syncer2.syncContext.syncOnlyTopSection()
        Log.d("Syncer2", "Sync only top section $syncOnlyTopSection")

        // A null or empty input yields a fresh empty list rather than null.
        if (sectionList != null && !sectionList.isEmpty()) {
            if (syncOnlyTopSection) {
                val topSection :MutableList<Section> = ArrayList()
                // Every section with that id is kept, in its original order; if none matches, the
                // result is empty.
                for (section: Section in sectionList) {
                    if ("topweb" == section.getId()) { //topweb is the id of top stories section in bundle free
                        topSection.add(section)
                    }
                }

                return topSection
            } else {
                // Returns a copy, so changes to the result do not reach the wrapped strategy's
                // list.
                return sectionList.toMutableList()
            }
        }

        return mutableListOf()
    }
}
