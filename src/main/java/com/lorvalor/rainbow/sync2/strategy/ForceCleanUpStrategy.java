/*
 * Empties all cached data through the syncer context's cache manager and produces no value.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

public final class ForceCleanUpStrategy extends Syncer2.SyncerStrategy<Void> {
    public ForceCleanUpStrategy(){
    }

    @Override
    public Void run(Syncer2 syncer) {
        syncer.syncContext.getCacheManager().flushAllData();
        return null;
    }
}
