/*
 * Immutable holder pairing a group id, the section ids it covers and a numeric limit for that
 * group.
 */
package com.lorvalor.android.paywall.newdata.model;

import java.util.Arrays;
import java.util.List;

public class GroupLimit {
    public final int groupId;
    public final List sectionIds;
    public final int limit;

    public GroupLimit(int groupId, String[] sections, int limit) {
        this.groupId = groupId;
        // Arrays.asList wraps the array without copying, so the list is fixed-size and still
        // reflects later writes to the passed array. A null array throws.
        this.sectionIds = Arrays.asList(sections);
        this.limit = limit;
    }
}
