/*
 * Describes the content of one section: colours, URLs, a lead story and an ordered list of article
 * stubs, which may include ad stubs. Gson fills it either through the field annotations or through
 * SectionLayoutDeserializer. Variants are derived with the copy constructor or
 * cloneAndReturnLayoutWithoutAds, and cover picks the first article.
 */
package com.lorvalor.rainbow.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionLayout implements Serializable {

    private String id;

    private String name;

    @SerializedName(value = "public_url")
    private String contentUrl;

    @SerializedName(value = "background_color")
    private String bgcolor;

    private TopStoryNativeContentStub leadStory;

    @SerializedName(value = "font_color")
    public String fontColor;

    public long lmt;

    /**
     * Starts as an empty mutable list, so the deserializer and cloneAndReturnLayoutWithoutAds can
     * add to it without creating one. getArticles hands out this same list.
     */
    @SerializedName(value = "articles")
    private List<NativeContentStub> articles = new ArrayList<NativeContentStub>();

    @SerializedName(value = "section_image_url")
    private String sectionImageUrl;

    @SerializedName("commercial_node")
    private String commercialNode;

    private String url;
    private SectionPlatform[] platform;

    @SerializedName("last_modified_date")
    private String lastModifiedDate;

    public SectionLayout() {

    }

    /**
     * Copies name, content URL, colours, lead story, lmt, id and image URL, while commercial node,
     * url, platform and last-modified date keep their defaults. The article list is copied into a
     * new ArrayList, so adding or removing articles on the copy leaves the source alone, but the
     * stubs themselves and the lead story are shared.
     */
    public SectionLayout(SectionLayout sectionLayout) {
        this.name = sectionLayout.name;
        this.contentUrl = sectionLayout.contentUrl;
        this.bgcolor = sectionLayout.bgcolor;
        this.leadStory = sectionLayout.leadStory;
        this.fontColor = sectionLayout.fontColor;
        this.lmt = sectionLayout.lmt;
        if (sectionLayout.articles != null) {
            this.articles = new ArrayList<NativeContentStub>(sectionLayout.articles);
        }
        this.id = sectionLayout.getId();
        this.sectionImageUrl = sectionLayout.sectionImageUrl;
    }

    public List<NativeContentStub> getArticles() {
        return articles;
    }

    public void setArticles(List<NativeContentStub> articles) {
        this.articles = articles;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SectionPlatform[] getPlatform() {
        return platform;
    }

    public String getCommercialNode() {
        return commercialNode;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public String getUrl() {
        return url;
    }

    public String getSectionImageUrl() {
        return sectionImageUrl;
    }

    public void setSectionImageUrl(String sectionImageUrl) {
        this.sectionImageUrl = sectionImageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontcolor) {
        this.fontColor = fontcolor;
    }

    public TopStoryNativeContentStub getLeadStory() {
        return leadStory;
    }

    public void setLeadStory(TopStoryNativeContentStub leadStory) {
        this.leadStory = leadStory;
    }

    public long getLmt() {
        return lmt;
    }

    public void setLmt(long lmt) {
        this.lmt = lmt;
    }

    /**
     * Builds a copy holding only the articles whose isAdContent is false, in their original order;
     * e.g. articles [story, ad, story] become [story, story]. It carries over the same fields as
     * the copy constructor, and the kept stubs are shared with this layout.
     */
    public SectionLayout cloneAndReturnLayoutWithoutAds() {
        SectionLayout cloneSectionLayout = new SectionLayout();
        cloneSectionLayout.setId(this.getId());
        cloneSectionLayout.setName(this.getName());
        cloneSectionLayout.setContentUrl(this.getContentUrl());
        cloneSectionLayout.setLmt(this.getLmt());
        cloneSectionLayout.setLeadStory(this.getLeadStory());
        cloneSectionLayout.setBgcolor(this.getBgcolor());
        cloneSectionLayout.setFontColor(this.getFontColor());
        cloneSectionLayout.setSectionImageUrl(this.getSectionImageUrl());
        for (NativeContentStub article : articles) {
            if (!article.isAdContent()) {
                cloneSectionLayout.articles.add(article);
            }
        }
        return cloneSectionLayout;
    }

    /**
     * The cover is simply the first article. An empty or null list throws a RuntimeException
     * naming the layout rather than returning null.
     */
    public NativeContentStub cover() {
        if (articles == null || articles.size() == 0) {
            throw new RuntimeException("Empty section layout: " + toString());
        }
        return articles.get(0);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("SectionLayout{");
        sb.append("sectionName='").append(this.name).append('\'');
        sb.append(", contenturls=");
        for (NativeContentStub article : articles) {
            sb.append(article);
        }
        sb.append(", leadStory=").append(leadStory);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Two layouts are equal when their articles match index by index through each stub's equals.
     * The name only counts when this layout's name is non-null, so a nameless layout ignores the
     * other's name. Colours, URLs and the lead story are not compared.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SectionLayout))
            return false;
        final SectionLayout other = (SectionLayout) o;
        if (name != null && !name.equals(other.getName()))
            return false;
        if (articles.size() != other.articles.size())
            return false;
        for (int index = 0; index < articles.size(); index++) {
            if (!articles.get(index).equals(other.articles.get(index)))
                return false;
        }
        return true;
    }
}
