/*
 * Resets the carousel icon once: while no preference flag is stored it asks the carousel updater
 * for an update, then sets the flag so later runs do nothing.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.network.CarouselUpdater;
import com.lorvalor.rainbow.sync2.Syncer2;
import com.lorvalor.rainbow.util.PrefUtils;

public final class CarouselUpdateStrategy extends Syncer2.SyncerStrategy {

    @Override
    public Object run(Syncer2 syncer) {
        CarouselUpdater update = syncer.syncContext.getCarouselUpdate();
        if (!PrefUtils.hasResetCarouselIcon(syncer.context)) {
            update.carouselUpdate(true);
            PrefUtils.setHasResetCarouselIcon(syncer.context);
        }
        return null;
    }
}
