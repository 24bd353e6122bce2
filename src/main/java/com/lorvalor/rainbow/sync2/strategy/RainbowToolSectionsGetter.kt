/*
 * Returns the sections the cache manager already holds, without making any network call.
 */
package com.lorvalor.rainbow.sync2.strategy

import com.lorvalor.rainbow.model.Section
import com.lorvalor.rainbow.sync2.Syncer2

class RainbowToolSectionsGetter : Syncer2.SyncerStrategy<MutableList<Section>>() {
    override fun run(syncer2: Syncer2): MutableList<Section>? {
        val cacheManager = syncer2.syncContext.cacheManager
        return cacheManager.rainbowToolSections
    }
}
