/*
 * Reads the sections produced by another strategy through its promise and keeps only production
 * ones. Each kept section is renamed to its display name, and the list is stored in the cache
 * manager together with the sections service URL.
 */
package com.lorvalor.rainbow.sync2.strategy

import android.util.Log
import com.lorvalor.rainbow.model.Section
import com.lorvalor.rainbow.model.SectionAvailability
import com.lorvalor.rainbow.sync2.Syncer2

import java.util.ArrayList

class UpdateRainbowToolSectionsStrategy(private val rTSG: Syncer2.SyncerStrategy<List<Section>>) : Syncer2.SyncerStrategy<Any?>() {
    override fun run(syncer2: Syncer2): Any? {
        // A null promise ends the run before the cache is touched, so previously stored sections
        // stay as they were.
        val sections = rTSG.promise ?: return null
        val prodSections: MutableList<Section> = ArrayList()
        if (sections != null) {
            val iterator: Iterator<Section> = sections.iterator()
            while (iterator.hasNext()) {
                val section = iterator.next()
                val availability = section.availability
                // A section is kept only if its availability is non-null, non-empty and lacks
                // TEST. For example, null, [] and [TEST] are all dropped.
                if (availability != null && availability.isNotEmpty() && !availability.contains(SectionAvailability.TEST)) {
                    prodSections.add(section)
                }
            }
        }
        val prodSectionsIter: Iterator<Section> = prodSections.iterator()
        while (prodSectionsIter.hasNext()) {
            val prodSection = prodSectionsIter.next()
            prodSection.name = prodSection.displayName
        }
        // The filtered list is inserted even when it is empty, for instance when every section was
        // marked TEST.
        val row = syncer2.syncContext.cacheManager.insertRainbowToolSections(prodSections, syncer2.syncContext.sectionsServiceUrl)
        Log.d("Syncer2", "UpdateRainbowToolSectionsStrategy data inserted at row " + row)
        return null
    }
}
