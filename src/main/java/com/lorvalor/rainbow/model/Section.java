/*
 * Models one section as read from JSON, with @SerializedName mapping snake_case keys onto fields,
 * and carries locally set state beside it: name, manifest, bundle, priority and a header
 * timestamp. Ordering uses priority alone, through compareTo and its three-way compare helper.
 * getName prefers the display name over the locally set name.
 */
package com.lorvalor.rainbow.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Section implements Serializable, Comparable<Section> {

    private String id;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("background_color")
    private String backgroundColor;

    @SerializedName("commercial_node")
    private String commercialNode;

    @SerializedName("font_color")
    private String fontColor;

    @SerializedName("min_compatible_version")
    private float minCompatibleVersion;

    private SectionLayout layout;

    private boolean sponsored;

    private SectionAvailability[] availability;

    private String name;

    private ResourceManifest manifest;

    private ResourceManifest bundle;
    private int priority;
    private long headerLastModifiedDate;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getCommercialNode() {
        return commercialNode;
    }

    public String getFontColor() {
        return fontColor;
    }

    public float getMinCompatibleVersion() {
        return minCompatibleVersion;
    }

    public SectionLayout getLayout() {
        return layout;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public SectionAvailability[] getAvailability() {
        return availability;
    }

    /**
     * Returns displayName whenever it is non-null, so setName only shows through when the JSON
     * gave no display_name; e.g. displayName "World" and name "world-news" yields "World".
     */
    public String getName() {
        return displayName == null ? name:displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourceManifest getManifest() {
        return manifest;
    }

    public void setManifest(ResourceManifest manifest) {
        this.manifest = manifest;
    }

    public ResourceManifest getBundle() {
        return bundle;
    }

    public void setBundle(ResourceManifest bundle) {
        this.bundle = bundle;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sorts ascending by priority: priorities 1 and 3 compare as -1, so the section with priority
     * 1 comes first. Equal priorities give 0, with no tie-breaker on other fields.
     */
    @Override
    public int compareTo(Section section) {
        return compare(priority,section.priority);
    }

    public long getHeaderLastModifiedDate() {
        return headerLastModifiedDate;
    }

    public void setHeaderLastModifiedDate(long headerLastModifiedDate) {
        this.headerLastModifiedDate = headerLastModifiedDate;
    }
    /**
     * Prints the raw name field rather than getName, so a section known only by display_name shows
     * name=null here.
     */
    @Override
    public String toString() {
        return "Section{" +
                "name='" + name + '\'' +
                ", manifest=" + manifest +
                ", bundle=" + bundle +
                ", priority=" + priority +
                '}';
    }

    /**
     * Returns exactly -1, 0 or 1 by comparing rather than subtracting, so extreme pairs such as
     * Integer.MIN_VALUE versus 1 cannot overflow into the wrong sign.
     */
    public int compare(int x, int y) {
        return x < y ? -1 : x == y ? 0 : 1;
    }
}
