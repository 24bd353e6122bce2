/*
 * Holds an article's section id, link and title. The two-argument constructor sets section and
 * link; the title is set only through its setter, and the section id has no setter.
 */
package com.lorvalor.android.paywall.newdata.model;

/** An article as the meter sees it: its section and link. */
public class ArticleStub {
    private String sectionId;
    private String link;
    private String title;

    public ArticleStub() {
    }

    public ArticleStub(String sectionId, String link) {
        this.sectionId = sectionId;
        this.link = link;
    }

    public String getSectionId() { return sectionId; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
