package com.lorvalor.rainbow.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Generic broadcast posted when a layout is updated.
 */
public final class LayoutUpdateEvent {

    /**
     * Returns the live list, not a copy. Additions through it show on the event.
     */
    public final List<String> getLayoutsUpdatedList() {
        return layoutsUpdatedList;
    }

    /**
     * Keeps track of the id's which have been updated
     */
    public List<String> layoutsUpdatedList = new ArrayList<String>();

    /**
     * Both flags start false; posters set each one independently.
     */
    public boolean syncStarted = false;
    public boolean syncFinished = false;

    /*
        section id's that have been removed
     */
    public Set<String> removedSections = Collections.emptySet();
}
