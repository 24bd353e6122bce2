/*
 * Parses a story's JSON into the NativeContent model and holds its metadata, items and images.
 * parse builds a Gson instance with custom deserializers for the content root, for each Item and
 * for Date. NativeContentDeserializer chooses the concrete subclass, and GsonValidator then runs
 * when the app config turns content validation on. Package-private setters let only this package
 * write most fields. A few fields, such as items, adConfig and the colour fields, have public
 * setters.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.DateTimeDeserializer;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.util.gson.GsonValidator;
import com.lorvalor.rainbow.util.gson.NonNullArray;
import com.lorvalor.rainbow.util.gson.Required;

import java.util.Date;

/**
 * Base class for native content parsed from JSON.
 */
public abstract class NativeContent {
    public static final String TAG = "NativeContent";

    /**
     * Known values of contentRestrictionCode; the field itself is a plain String and is never
     * checked against them.
     */
    public static final String CONTENT_RESTRICTION_FREE = "free";
    public static final String CONTENT_RESTRICTION_LIMITED = "paywall_limited";
    public static final String CONTENT_RESTRICTION_SUBSCRIBER = "paywall_subscriber";

    /**
     * Values of the type member. NativeContentDeserializer maps video, article and
     * TYPE_WORDPRESS_ARTICLE to subclasses, while blog, gallery and any other value fall through
     * to UnsupportedNativeContent.
     */
    public static final String TYPE_ARTICLE = "article";
    public static final String TYPE_BLOG = "blog";
    public static final String TYPE_GALLERY = "gallery";
    public static final String TYPE_VIDEO = "video";
    /**
     * The type of native content
     */
    protected String type;

    /**
     * The article title
     */
    private String title;

    /**
     * The date/time the article was published
     */
    private Date published;

    /**
     * The date/time of the most recent edit
     */
    private Date lmt;

    /**
     * The date/time when first article was published
     */
    @SerializedName("first_published")
    private Date firstPublished = null;

    /**
     * The url to view the original post
     */
    @SerializedName("sourceurl")
    private String sourceUrl = null;

    /**
     * The url to share the original post.
     */
    @SerializedName("shareurl")
    private String shareUrl = null;

    /**
     * The url where the content can be fetched.
     */
    @SerializedName(value = "contenturl")
    @Required
    private String contentUrl = null;

    /**
     * The attributes used by the ad server
     */
    @SerializedName(value = "adkey")
    private String adKey = null;
    @SerializedName(value = "adconfig")
    private AdConfig adConfig = null;

    /**
     * Filled from content_restriction_code and expected to hold a CONTENT_RESTRICTION_ value, but
     * any string or null is kept exactly as parsed.
     */
    @SerializedName(value = "content_restriction_code")
    private String contentRestrictionCode;

    private AttachedImage[] images = null;

    /**
     * getItems returns this same array, so a caller that edits its elements changes this content.
     */
    @NonNullArray
    private Item[] items = null;

    private Author[] authors = null;

    private TrackingInfo omniture;

    private boolean showdisplaydate;

    private String id;

    /**
     * These fields have no SerializedName and the builder sets no naming policy, so they bind to
     * JSON members with exactly these names.
     */
    private String sectionColor;
    private String fontColor;
    private String socialImage;
    private String blurb;

    /**
     * Each call builds a new Gson. The NativeContent.class registration routes the root through
     * NativeContentDeserializer, which returns a subclass. The Item registration sends every
     * element of items through ArticleItemDeserializer, and Date fields use DateTimeDeserializer.
     */
    public static NativeContent parse(String json) {
        UnsupportedNativeContent errorContent = new UnsupportedNativeContent();
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder
                .registerTypeAdapter(NativeContent.class, new NativeContentDeserializer())
                .registerTypeAdapter(Item.class, new ArticleItemDeserializer())
                .registerTypeAdapter(Date.class, new DateTimeDeserializer(2, 2))
                .serializeNulls().create();

        // With validation off, this object is returned unchanged, including an
        // UnsupportedNativeContent fallback. With validation on, the result of
        // validateAndTransform is cast back to NativeContent.
        NativeContent contentObject = gson.fromJson(json, NativeContent.class);
        // The config flag is read on every call, so changing it at runtime affects later parses.
        if (RainbowApplication.getInstance().getConfig().isContentValidationOn()) {
            return (NativeContent) GsonValidator.validateAndTransform(contentObject);
        } else {
            return contentObject;
        }
    }

    public String getId() {
        return id;
    }

    void setId(String id) { this.id = id; }

    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public Date getPublished() {
        return published;
    }

    void setPublished(Date published) {
        this.published = published;
    }

    public Date getLmt() {
        return lmt;
    }

    void setLmt(Date lmt) {
        this.lmt = lmt;
    }

    public boolean isShowdisplaydate() {
        return showdisplaydate;
    }

    void setShowdisplaydate(boolean showdisplaydate) {
        this.showdisplaydate = showdisplaydate;
    }

    public TrackingInfo getOmniture() {
        return omniture;
    }

    void setOmniture(TrackingInfo omniture) {
        this.omniture = omniture;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getAdKey() {
        return adKey;
    }

    void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public AttachedImage[] getImages() {
        return images;
    }

    void setImages(AttachedImage[] images) {
        this.images = images;
    }

    public Item[] getItems() {
        return items;
    }

    public void setItems(Item[] items) {
        this.items = items;
    }

    public Author[] getAuthors() {
        return authors;
    }

    void setAuthors(Author[] authors) {
        this.authors = authors;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @Override
    public String toString() {
        // Lists only type, title, the two dates, the three URLs and id; items, images, authors and
        // ad data are left out.
        return "NativeContent{" +
                "type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", published=" + published +
                ", lmt=" + lmt +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", shareUrl='" + shareUrl + '\'' +
                ", contentUrl='" + contentUrl + '\'' +
                ", id='" + id + '\'' +
                '}';
    }


    /**
     * Sub-type label for a title slide image; NativeContentDeserializer does not consult it.
     */
    public static final String SUB_TYPE_IMAGE_TITLE_SLIDE = "title-slide";
    /**
     * NativeContentDeserializer accepts this value, ignoring case, as another name for an article
     * and parses it as NativeArticle.
     */
    public static final String TYPE_WORDPRESS_ARTICLE = "wordpress_story";

    public String getSectionColor() {
        return sectionColor;
    }

    public void setSectionColor(String sectionColor) {
        this.sectionColor = sectionColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getSocialImage() {
        return socialImage;
    }

    public void setSocialImage(String socialImage) {
        this.socialImage = socialImage;
    }

    public String getBlurb() {
        return blurb;
    }

    public void setBlurb(String blurb) {
        this.blurb = blurb;
    }

    public String getContentRestrictionCode() {
        return contentRestrictionCode;
    }

    public void setContentRestrictionCode(String contentRestrictionCode) {
        this.contentRestrictionCode = contentRestrictionCode;
    }

    /**
     * No setter exists, so only parsing sets this field; its declared initial value is null.
     */
    public Date getFirstPublishedDate() {
        return this.firstPublished;
    }

}
