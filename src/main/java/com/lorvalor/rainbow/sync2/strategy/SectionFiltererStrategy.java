/*
 * Narrows the grouped section metas to the single meta whose primary section is named
 * "bundle-ads". The result is an empty list when no such meta exists.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.SectionMeta;
import com.lorvalor.rainbow.sync2.Syncer2;

import java.util.ArrayList;
import java.util.List;

public final class SectionFiltererStrategy extends Syncer2.SyncerStrategy<List<SectionMeta>> {
    private final Syncer2.SyncerStrategy<List<SectionMeta>> sectionGrouper;
    private final OldSuperJsonGetter oldSuperJsonStrategy;

    public SectionFiltererStrategy(Syncer2.SyncerStrategy<List<SectionMeta>> sectionGrouper,
                                   OldSuperJsonGetter oldSuperJsonStrategy) {
        this.sectionGrouper = sectionGrouper;
        this.oldSuperJsonStrategy = oldSuperJsonStrategy;
    }

    @Override
    public List<SectionMeta> run(Syncer2 syncer) {
        // Reads the result the grouper strategy already produced. This strategy does not process
        // the grouper itself.
        List<SectionMeta> sectionMetaList = sectionGrouper.getPromise();
        List<SectionMeta> filteredSectionMetaList = new ArrayList<>(1);
        for (SectionMeta meta : sectionMetaList) {
            if("bundle-ads".equals(meta.primary.getName())) {
                filteredSectionMetaList.add(meta);
                // The loop stops at the first match, so at most one meta is returned even if
                // several are named "bundle-ads".
                break;
            }
        }
        return filteredSectionMetaList;
    }
}
