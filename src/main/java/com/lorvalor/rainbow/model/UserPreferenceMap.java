package com.lorvalor.rainbow.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds User Preference data in a model for the map of the sections read and
 * the lastmodified date of each section read.
 *
 */
public class UserPreferenceMap implements Serializable {

    /**
     * Both getters return the live maps, not copies. Changes made through them alter this object.
     */
    private HashMap<String, Integer> sectionsMap = new HashMap<String, Integer>();
    private HashMap<String, Date> lmtLookUp = new HashMap<>();

    public HashMap<String, Integer> getSectionsMap() {
        return sectionsMap;
    }

    public void setSectionsMap(HashMap sectionsMap) {
        this.sectionsMap = sectionsMap;
    }

    public HashMap<String, Date> getLmtLookUp() {
        return lmtLookUp;
    }

    /**
     * The setters replace the map reference; later changes to the passed map show through here.
     */
    public void setLmtLookUp(HashMap<String, Date> lmtLookUp) {
        this.lmtLookUp = lmtLookUp;
    }
}
