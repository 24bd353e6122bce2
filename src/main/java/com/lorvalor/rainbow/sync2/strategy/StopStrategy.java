/*
 * Marks the syncer as canceled and yields no value.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

public final class StopStrategy extends Syncer2.SyncerStrategy<Void> {

    @Override
    public Void run(Syncer2 syncer) {
        syncer.setCanceled(true);
        return null;
    }
}
