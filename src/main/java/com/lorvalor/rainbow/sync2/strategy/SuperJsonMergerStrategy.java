/*
 * Builds a SuperJsonMerger from a main and an alternative super JSON meta. Subclasses decide where
 * those two metas come from.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.SuperJsonMerger;
import com.lorvalor.rainbow.sync2.SuperJsonMeta;
import com.lorvalor.rainbow.sync2.Syncer2;

public abstract class SuperJsonMergerStrategy extends Syncer2.SyncerStrategy<SuperJsonMerger> {
    @Override
    public final SuperJsonMerger run(Syncer2 syncer) {
        // The main meta is passed first and the alternative second, and a new merger is built on
        // every run.
        final SuperJsonMerger superJsonMerger = new SuperJsonMerger(getMainSuperJsonMeta(),
                getAlternativeSuperJsonMeta());
        return superJsonMerger;
    }

    protected abstract SuperJsonMeta getMainSuperJsonMeta();

    protected abstract SuperJsonMeta getAlternativeSuperJsonMeta();
}
