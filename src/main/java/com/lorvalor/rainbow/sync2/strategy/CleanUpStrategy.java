/*
 * Frees storage after a sync by deleting cached sections missing from the newest super JSON,
 * purging old story states and removing cache garbage. Subclasses supply the old and new super
 * JSONs and the obsolete entries. Section names from all old super JSONs form the candidate set,
 * names from the new one and IDs of tool tabs are taken out, and the rest are reaped. The freed
 * space is summed and logged remotely only for push-triggered syncs.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.util.Log;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.sync2.Syncer2;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Strategy to handle clean up (storage space, old story states) after syncer receives a bundle.
 */
public abstract class CleanUpStrategy extends Syncer2.SyncerStrategy<Void> {

    @Override
    protected final Void run(Syncer2 syncer2) {
        ICacheManager cacheManager = syncer2.syncContext.getCacheManager();
        Log.d("Syncer2", "Cleanup Strategy started...");
        Set<String> obsoleteSecNames = new HashSet<String>();
        double clearedSpace = 0;
        List<SuperJson> oldSuperJsons = getOldSuperJson();
        SuperJson newSuperJson = getNewSuperJson();
        // The tool sections come from the application's cache manager rather than the one in
        // syncContext.
        List<Section> tabsToInsert = RainbowApplication.getInstance().getCacheManager().getRainbowToolSections();

        // If either super JSON source is null the set stays empty, so reapSections removes
        // nothing, while purging and garbage removal still run.
        if (oldSuperJsons != null && newSuperJson != null) {
            for (SuperJson superJson : oldSuperJsons) {
                for (Section section : superJson.getSections()) {
                    obsoleteSecNames.add(section.getName());
                }
            }
            for (Section section : newSuperJson.getSections()) {
                if (obsoleteSecNames.contains(section.getName()))
                    obsoleteSecNames.remove(section.getName());
            }
            // Keep the sections that are inserted as tool tabs
            if (tabsToInsert != null) {
                for (Section section : tabsToInsert) {
                    // Tool tabs are matched by their ID against this set of section names.
                    if (obsoleteSecNames.contains(section.getId()))
                        obsoleteSecNames.remove(section.getId());
                }
            }
        }
        // reapSections returns the space it cleared, which is added to the running total.
        clearedSpace += cacheManager.reapSections(obsoleteSecNames);

        List<String> sections = getObsoleteEntries();
        if (sections != null) {
            for (String entry : sections) {
            }
        }

        // Purge old story states
        final Calendar calendar = GregorianCalendar.getInstance();
        // Two 24-hour steps back from now give a cutoff 48 hours ago, passed as epoch milliseconds
        // to purgeOldStoryStates.
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, -24);
        calendar.getTime();
        calendar.add(Calendar.HOUR, -24);
        cacheManager.purgeOldStoryStates(calendar.getTime().getTime());

        clearedSpace += cacheManager.removeGarbage();

        // Logged only when the push extra is set and something was actually freed.
        if (syncer2.extras.getBoolean("EXTRA_FROM_PUSH") && clearedSpace > 0) {
            RemoteLog.m("Syncer2", "disk space cleared after cleanup = " + String.valueOf(clearedSpace), RainbowApplication.getInstance().getApplicationContext(), "file_stats");
        }

        return null;
    }

    /**
     * Return the last super Json available
     *
     * @return SuperJson
     */
    protected abstract SuperJson getNewSuperJson();

    /**
     * Return list of all super json's until now
     *
     * @return List<SuperJson>
     */
    protected abstract List<SuperJson> getOldSuperJson();

    /**
     * Return list of obsolete entries.
     *
     * @return List<String>
     */
    protected abstract List<String> getObsoleteEntries();

}
