/*
 * Wraps a string-keyed map of section layouts for serialization. The getter returns the live map,
 * so changes made through it alter this object.
 */
package com.lorvalor.rainbow.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SectionLayoutMap implements Serializable {

    Map<String, SectionLayout> sectionLayouts = new HashMap<String, SectionLayout>();


    public Map<String, SectionLayout> getSectionLayouts() {
        return sectionLayouts;
    }

    public void setSectionLayouts( Map<String, SectionLayout> sectionLayouts ) {
        this.sectionLayouts = sectionLayouts;
    }



}
