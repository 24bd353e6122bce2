/*
 * Serializable holder describing one bundle's resources as ResourceManifest entries: single
 * entries for the manifest, bundle, data, layout, index and ads, a list of images, an array of
 * videos, and a String-to-Date map in lmtLookUp. It has no behaviour beyond getters and setters.
 */
package com.lorvalor.rainbow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BundleManifest implements Serializable {

    private String name;
    private ResourceManifest manifest;
    private ResourceManifest bundle;
    /**
     * Starts as an empty list, and getImages returns this same list rather than a copy, so callers
     * that add to it change the manifest; setImages(null) leaves it null.
     */
    private List<ResourceManifest> images = new ArrayList<>();
    /**
     * Starts null and has no setter in this class, so getVideos returns null unless the field is
     * filled by something other than these methods.
     */
    private ResourceManifest[] videos = null;
    /**
     * Like images, starts empty and is handed out by its getter without copying.
     */
    private HashMap<String, Date> lmtLookUp = new HashMap<>();
    private ResourceManifest data;
    private ResourceManifest layout;
    private ResourceManifest index;
    private ResourceManifest ads;


    public String getName() {
        return name;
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

    public List<ResourceManifest> getImages() {
        return images;
    }

    public void setImages(List<ResourceManifest> images) {
        this.images = images;
    }


    public HashMap<String, Date> getLmtLookUp() {
        return lmtLookUp;
    }

    public void setLmtLookUp(HashMap<String, Date> lmtLookUp) {
        this.lmtLookUp = lmtLookUp;
    }

    public ResourceManifest getData() {
        return data;
    }

    public void setData(ResourceManifest data) {
        this.data = data;
    }

    public ResourceManifest getLayout() {
        return layout;
    }

    public void setLayout(ResourceManifest layout) {
        this.layout = layout;
    }

    public ResourceManifest getIndex() {
        return index;
    }

    public void setIndex(ResourceManifest index) {
        this.index = index;
    }

    public ResourceManifest getAds() {
        return ads;
    }

    public void setAds(ResourceManifest ads) {
        this.ads = ads;
    }

    public ResourceManifest[] getVideos() {
        return videos;
    }

}
