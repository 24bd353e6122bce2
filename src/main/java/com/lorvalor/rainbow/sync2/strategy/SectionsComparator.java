/*
 * Orders section layouts by the position of their names in a fixed list built from the set passed
 * to the constructor.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.model.SectionLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class SectionsComparator implements Comparator<SectionLayout> {
    private final List<String> sectionNames;

    public SectionsComparator(Set<String> sectionNamesSet) {
        // The order comes from the set's iteration order, so the set type chosen by the caller
        // decides the ranking.
        sectionNames = new ArrayList<>(sectionNamesSet);
    }

    @Override
    public final int compare(SectionLayout lhs, SectionLayout rhs) {
        // indexOf returns -1 for names not in the list, so unknown layouts sort before every
        // listed one. For example, with list [a, b], "c" ranks -1, before "a" at 0.
        int lhsIdx = sectionNames.indexOf(lhs.getName());
        int rhsIdx = sectionNames.indexOf(rhs.getName());
        if (lhsIdx < rhsIdx) {
            return -1;
        } else if (lhsIdx == rhsIdx) {
            return 0;
        } else {
            return 1;
        }
    }
}
