/*
 * Builds and runs one sync on the calling thread. It makes a RainbowSyncContext and a new Syncer2,
 * assembles a strategy list through SyncerFactory and processes it, blocking until the list ends.
 * The syncer is held in a field only while it runs, so cancelSync from another thread can flag it
 * as canceled. If the application is unavailable, nothing runs and an error is logged.
 */
package com.lorvalor.rainbow.sync2;

import android.os.Bundle;
import android.util.Log;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.sync2.strategy.CarouselUpdateStrategy;
import com.lorvalor.rainbow.sync2.strategy.ConditionalStrategy;
import com.lorvalor.rainbow.sync2.strategy.StopStrategy;

import java.util.LinkedList;
import java.util.List;

public final class SyncerFactoryHelper {
    private final String TAG = "Syncer2_SFH";
    private Syncer2 syncer;

    public final void performSync(Bundle extras) {
        Log.d("Syncer2_SFH", "performSync");
        RainbowApplication application = RainbowApplication.getInstance();
        RainbowSyncContext rainbowSyncContext = application == null ? null : new RainbowSyncContext(application);
        // The instance is read again, and the branch below requires both the context and the
        // application to be non-null.
        application = RainbowApplication.getInstance();
        if (rainbowSyncContext == null || application == null) {
            Log.e("Syncer2", "Syncer cancelled. Null syncContext");
        } else {
            SyncerFactory syncerFactory = new SyncerFactory();
            Syncer2 newSyncer = new Syncer2();
            newSyncer.extras = extras;
            newSyncer.context = application;
            newSyncer.syncContext = rainbowSyncContext;
            List<Syncer2.SyncerStrategy> strategies = new LinkedList<>();
            // Always the first strategy, so a stop decision applies before any other work.
            strategies.add(new ConditionalStrategy(new StopStrategy(), new SyncerFactory$9(syncerFactory)));
            // Carousel updates are added only when the factory reports this build type.
            if (syncerFactory.isAmazonBuild) {
                strategies.add(new CarouselUpdateStrategy());
            }
            // Preview sync: a preview-definer strategy comes first, both definers are reset before
            // generation, and the preview definer is cleared afterwards.
            if (syncerFactory.isPreview()) {
                strategies.add(syncerFactory.new PreviewDefinerStrategy());
                syncerFactory.initFalsePreviewDefiner();
                syncerFactory.initFalseColdStartDefiner();
                syncerFactory.generateStrategies(strategies, application, rainbowSyncContext, extras);
                syncerFactory.previewDefiner = null;
            } else {
                // A cold start resets its definer before the strategies are generated.
                if (syncerFactory.isColdStart()) {
                    syncerFactory.initFalseColdStartDefiner();
                }
                syncerFactory.generateStrategies(strategies, application, rainbowSyncContext, extras);

            }
            newSyncer.strategies = strategies;
            // Published before processing so cancelSync can reach this syncer while it runs.
            this.syncer = newSyncer;
            // cancelSync may clear the field from another thread, so read it once per use
            Syncer2 runningSyncer = this.syncer;
            if (runningSyncer != null) {
                runningSyncer.process();
            }
            Syncer2 finishedSyncer = this.syncer;
            if (finishedSyncer != null) {
                Log.d("Syncer2", "Syncer finished. Canceled=" + String.valueOf(finishedSyncer.isCanceled()));
            }
            // Cleared after the run, so a later cancelSync on this helper does nothing.
            syncer = null;
        }
    }

    public final void cancelSync() {
        // Copied to a local, so the null check and the calls use the same syncer even if another
        // thread clears the field.
        Syncer2 currentSyncer = syncer;
        if (currentSyncer != null) {
            Log.d("Syncer2_SFH", "cancelling sync");
            currentSyncer.setCanceled(true);
            // The syncer runs on until its current strategy ends; clearing here only stops later
            // cancels from flagging it again.
            syncer = null;
        }
    }
}
