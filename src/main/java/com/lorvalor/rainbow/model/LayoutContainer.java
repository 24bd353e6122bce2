/*
 * Holds the SectionLayout list, which starts empty; setLayouts swaps in the caller's list by
 * reference.
 */
package com.lorvalor.rainbow.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for section layouts
 */
public class LayoutContainer {

    List<SectionLayout> layouts = new ArrayList<>();

    public List<SectionLayout> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<SectionLayout> layouts) {
        this.layouts = layouts;
    }
}
