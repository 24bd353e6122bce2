/*
 * Ranks SectionMeta entries by the section each one carries, using primary and falling back to
 * secondary, with the ordering rules given in the class comment below.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.sync2.SectionMeta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Orders sections so that "bundle-ads" comes first, the rest by their position
 * in the given set; metas without a section go last.
 */
public class ADsIsFirstPairComparator implements Comparator<SectionMeta> {

    private final List<String> sectionsOrder;

    public ADsIsFirstPairComparator(Set<String> sectionsSet) {
        // Copied into a list so indexOf gives each name's rank; the rank follows the set's
        // iteration order, so an unordered set gives no predictable ranking.
        sectionsOrder = new ArrayList<>(sectionsSet);
    }

    @Override
    public int compare(SectionMeta lhs, SectionMeta rhs) {
        Section lSection = lhs.primary != null ? lhs.primary : lhs.secondary;
        Section rSection = rhs.primary != null ? rhs.primary : rhs.secondary;

        int intReturn = 0;
        if(lSection == null && rSection == null) {
            intReturn = 0;
        } else if(lSection == null){
            intReturn = 1;
        }else if(rSection == null){
            intReturn = -1;
        }else {
            String lName = lSection.getName();
            String rName = rSection.getName();
            // Two bundle-ads sections fall through to the rank comparison and come out equal.
            if("bundle-ads".equals(lName) && !"bundle-ads".equals(rName)) {
                intReturn = -1;
            }else if("bundle-ads".equals(rName) && !"bundle-ads".equals(lName)) {
                intReturn = 1;
            }else {
                // A name missing from the list gets -1 and so sorts before every listed name: with
                // the list [news, sports], weather (-1) against news (0) returns -1.
                int lId = sectionsOrder.indexOf(lName);
                int rId = sectionsOrder.indexOf(rName);

                intReturn = -1;
                if (lId >= rId) {
                    intReturn = lId == rId ? 0 : 1;
                }
            }
        }
        return intReturn;
    }
}
