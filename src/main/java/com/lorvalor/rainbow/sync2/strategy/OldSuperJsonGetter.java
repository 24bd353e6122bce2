/*
 * Returns the super JSON list that the sync context's cache manager currently holds, as it was
 * before this sync.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.sync2.Syncer2;

import java.util.List;

public final class OldSuperJsonGetter extends Syncer2.SyncerStrategy<List<SuperJson>> {
    @Override
    public List<SuperJson> run(Syncer2 syncer) {
        return syncer.syncContext.getCacheManager().getSuperJson();
    }
}
