/*
 * Holds a section's id, title and sponsored flag, built either from explicit values or from an
 * org.json object.
 */
package com.lorvalor.rainbow.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionConfig {
    String id;
    String title;
    boolean sponsored = false;

    public SectionConfig(String id, String title, boolean sponsored) {
        this.id = id;
        this.title = title;
        this.sponsored = sponsored;
    }

    /**
     * Absent keys leave id and title null and sponsored false. The && short-circuit means
     * getBoolean is only called when the key exists.
     */
    public SectionConfig(JSONObject json) throws JSONException {
        this.id = json.has("id") ? json.getString("id") : null;
        this.title = json.has("title") ? json.getString("title") : null;
        this.sponsored = json.has("sponsored") && json.getBoolean("sponsored");
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public void setSponsored(final boolean sponsored) {
        this.sponsored = sponsored;
    }
}
