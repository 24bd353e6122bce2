package com.lorvalor.rainbow.model;

import com.google.gson.annotations.SerializedName;

/** The lead story of a section layout; it also carries the section's cover image. */
public class TopStoryNativeContentStub extends NativeContentStub {
    private static final long serialVersionUID = 1L;

    @SerializedName("section_image_url")
    private String sectionImageUrl;

    public TopStoryNativeContentStub() {
        super();
    }

    public String getSectionImageUrl() {
        return sectionImageUrl;
    }

    public void setSectionImageUrl(String sectionImageUrl) {
        this.sectionImageUrl = sectionImageUrl;
    }
}
