/*
 * Checks how long the app has been in the background and, past a configured limit, wipes cached
 * data, runs a cleanup with no manifests and cancels the current sync. The first-sync time is
 * recorded in preferences on first use and serves as the baseline when no background timestamp
 * exists. The limit comes from the sync config, or is seven days when the config is absent.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.text.format.DateUtils;
import android.util.Log;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.model.SyncConfig;
import com.lorvalor.rainbow.sync2.Syncer2;
import com.lorvalor.rainbow.util.PrefUtils;

import java.util.Collections;
import java.util.List;

public final class LongTimeInBackgroundSyncerStrategy extends Syncer2.SyncerStrategy<Void> {
    private final RainbowApplication rainbowApplication;

    public LongTimeInBackgroundSyncerStrategy(RainbowApplication application){
        rainbowApplication = application;
    }

    @Override
    public Void run(Syncer2 syncer) {
        return runSync(syncer);
    }

    private Void runSync(Syncer2 syncer) {
        long now = System.currentTimeMillis();
        long firstTime = PrefUtils.getFirstSyncTime(rainbowApplication);
        // A negative stored value means no sync has been recorded yet, so now becomes the
        // baseline.
        if (firstTime < 0){
            PrefUtils.setFirstSyncTime(rainbowApplication, now);
            firstTime = now;
        }
        long lastTime = PrefUtils.getLastActivityBackgroundTime(rainbowApplication);
        long timeSpentInBackground = 0;
        // While the app is in the foreground the background time stays zero, so nothing is
        // cleared. Example: lastTime eight days ago gives 8 days, which exceeds the default 7 and
        // triggers the wipe.
        if(!rainbowApplication.mIsAppForeground){
             timeSpentInBackground = lastTime > 0 ? (now - lastTime) : (now - firstTime);
        }
        SyncConfig syncConfig = rainbowApplication.getConfig().getSyncConfig();
        long longTime = syncConfig != null ? syncConfig.getReducedSyncTimeout() : DateUtils.DAY_IN_MILLIS * 7;

        // A non-positive configured timeout disables the check entirely.
        boolean tooLongTime = longTime > 0 && timeSpentInBackground > longTime;

        if (tooLongTime) {
            // Clear data for passive users and execute cleanup
            PrefUtils.setShouldShowOpeningAnimation(rainbowApplication, true);

            try {
                RainbowApplication.getInstance().getCacheManager().clear();
            } catch (Exception e) {
                Log.e("Syncer2", "Failed to clear data for passive users", e);
            }

            // The cleanup is given an empty obsolete list and null new and old manifests, so it
            // works without any manifest input.
            CleanUpStrategy cStrategy = new CleanUpStrategy(){
                @Override
                protected List<String> getObsoleteEntries() {
                    return Collections.emptyList();
                }

                @Override
                protected SuperJson getNewSuperJson() {
                    return null;
                }

                @Override
                protected List<SuperJson> getOldSuperJson() {
                    return null;
                }
            };
            cStrategy.run(syncer);
            // Cancelling stops the syncer from continuing after its data has been wiped.
            syncer.setCanceled(true);
        }
        return null;
    }
}
