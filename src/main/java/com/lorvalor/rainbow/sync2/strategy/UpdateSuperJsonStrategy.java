/*
 * Replaces the cached super JSONs with the merger's main one and, if present, its alternative one,
 * along with their URLs and sizes.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.sync2.SuperJsonMerger;
import com.lorvalor.rainbow.sync2.SuperJsonMeta;
import com.lorvalor.rainbow.sync2.Syncer2;

public final class UpdateSuperJsonStrategy extends Syncer2.SyncerStrategy<Void> {
    private final Syncer2.SyncerStrategy<SuperJsonMerger> superJsonMergerSyncerStrategy;

    public UpdateSuperJsonStrategy(Syncer2.SyncerStrategy<SuperJsonMerger> superJsonMergerSyncerStrategy) {
        this.superJsonMergerSyncerStrategy = superJsonMergerSyncerStrategy;
    }

    @Override
    public Void run(Syncer2 syncer) {
        final SuperJsonMeta mainSJ_meta = superJsonMergerSyncerStrategy.getPromise().mainSJ;
        // Without a main meta the cache is left untouched, which keeps the existing super JSONs.
        if (mainSJ_meta == null) return null;
        final SuperJsonMeta alternativeSJ_meta = superJsonMergerSyncerStrategy.getPromise().alternativeSJ;

        final ICacheManager cacheManager = syncer.syncContext.getCacheManager();
        // The cache is cleared before inserting, so afterwards it holds only the main entry and
        // the optional alternative, in that order.
        cacheManager.clearSuperJsons();
        cacheManager.insertSuperJson(mainSJ_meta.superJson, mainSJ_meta.url, mainSJ_meta.size);
        if (alternativeSJ_meta != null) {
            cacheManager.insertSuperJson(alternativeSJ_meta.superJson, alternativeSJ_meta.url, alternativeSJ_meta.size);
        }
        return null;
    }
}
