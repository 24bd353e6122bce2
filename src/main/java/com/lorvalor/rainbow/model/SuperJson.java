/*
 * Bundles the top-level section list, a blog list, a global section, a force-update string and a
 * map from strings to dates into one Serializable object.
 */
package com.lorvalor.rainbow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SuperJson implements Serializable {



    private List<Section>            sections = new ArrayList<Section>();
    private List<Section>            blogs = new ArrayList<Section>();
    private String 				     forceUpdate;
    private Section            global;


    private HashMap<String, Date> lmtLookUp = new HashMap<String, Date>();


    public Section getGlobal() {
        return global;
    }


    public void setGlobal(Section global) {
        this.global = global;
    }


    /**
     * Substitutes an immutable empty list when sections was set to null, so callers can iterate
     * without a null check but cannot add to that result.
     */
    public List<Section> getSections() {
        return sections == null?Collections.<Section>emptyList():sections;
    }


    public void setSections( List<Section> sections ) {
        this.sections = sections;
    }


    /**
     * Unlike getSections, returns the field as it is, so a null set here reaches the caller.
     */
    public List<Section> getBlogs() {
        return blogs;
    }


    public void setBlogs( List<Section> blogs ) {
        this.blogs = blogs;
    }


    public HashMap<String, Date> getLmtLookUp() {
        return lmtLookUp;
    }


    public void setLmtLookUp( HashMap<String, Date> lmtLookUp ) {
        this.lmtLookUp = lmtLookUp;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

}
