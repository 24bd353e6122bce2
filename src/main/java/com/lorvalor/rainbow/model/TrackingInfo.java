/*
 * Holds an article's analytics values as a plain serializable bean: nineteen String fields and one
 * Date, each with a getter and a setter that read or write the field directly. Nothing is checked
 * or converted, so every field stays null until set and each setter accepts null. Because every
 * field is a String or a Date, the whole object goes through Java serialization with no custom
 * code.
 */
package com.lorvalor.rainbow.model;

import java.io.Serializable;
import java.util.Date;

/** The analytics block of an article (JSON key "omniture"). */
public class TrackingInfo implements Serializable {
    /**
     * Java serialization compares this value when reading; changing it makes instances written
     * before the change fail to deserialize, while adding or removing fields with it left
     * unchanged is tolerated.
     */
    private static final long serialVersionUID = 1L;

    private String pageName;
    private String channel;
    private String contentType;
    private String contentAuthor;
    private String contentSubsection;
    private String contentSource;
    private String subSection;
    private String arcId;
    /**
     * Like contentTopics and searchKeywords, held as one string; nothing in this class splits it
     * into parts.
     */
    private String trackingTags;
    private String newsroomDesk;
    private String newsroomSubdesk;
    private String authorId;
    private String contentId;
    private String contentTopics;
    private String blogName;
    private String searchKeywords;
    private String pageFormat;
    private String orientation;
    /**
     * Stored as text, not a number; no parsing or range check happens here.
     */
    private String meterValue;
    /**
     * The only non-String field, and java.util.Date is mutable.
     */
    private Date firstPublishedDate;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentAuthor() {
        return contentAuthor;
    }

    public void setContentAuthor(String contentAuthor) {
        this.contentAuthor = contentAuthor;
    }

    public String getContentSubsection() {
        return contentSubsection;
    }

    public void setContentSubsection(String contentSubsection) {
        this.contentSubsection = contentSubsection;
    }

    public String getContentSource() {
        return contentSource;
    }

    public void setContentSource(String contentSource) {
        this.contentSource = contentSource;
    }

    public String getSubSection() {
        return subSection;
    }

    public void setSubSection(String subSection) {
        this.subSection = subSection;
    }

    public String getArcId() {
        return arcId;
    }

    public void setArcId(String arcId) {
        this.arcId = arcId;
    }

    public String getTrackingTags() {
        return trackingTags;
    }

    public void setTrackingTags(String trackingTags) {
        this.trackingTags = trackingTags;
    }

    public String getNewsroomDesk() {
        return newsroomDesk;
    }

    public void setNewsroomDesk(String newsroomDesk) {
        this.newsroomDesk = newsroomDesk;
    }

    public String getNewsroomSubdesk() {
        return newsroomSubdesk;
    }

    public void setNewsroomSubdesk(String newsroomSubdesk) {
        this.newsroomSubdesk = newsroomSubdesk;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentTopics() {
        return contentTopics;
    }

    public void setContentTopics(String contentTopics) {
        this.contentTopics = contentTopics;
    }

    public String getBlogName() {
        return blogName;
    }

    public void setBlogName(String blogName) {
        this.blogName = blogName;
    }

    public String getSearchKeywords() {
        return searchKeywords;
    }

    public void setSearchKeywords(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public String getPageFormat() {
        return pageFormat;
    }

    public void setPageFormat(String pageFormat) {
        this.pageFormat = pageFormat;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getMeterValue() {
        return meterValue;
    }

    public void setMeterValue(String meterValue) {
        this.meterValue = meterValue;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing the returned object changes this
     * bean's value too.
     */
    public Date getFirstPublishedDate() {
        return firstPublishedDate;
    }

    /**
     * Keeps the caller's Date instance, so later changes the caller makes to it show through
     * getFirstPublishedDate.
     */
    public void setFirstPublishedDate(Date firstPublishedDate) {
        this.firstPublishedDate = firstPublishedDate;
    }
}
