/*
 * Holds fields of an embedded post payload filled by Gson. It combines post-style fields such as
 * id_str, retweet_count, entities and user with oEmbed-style fields such as html, provider_name,
 * version and thumbnail sizes. Snake_case JSON keys map to camelCase fields through
 * SerializedName. Numeric values are stored as Float, and their getters truncate to Integer or
 * return null when the key was absent. The only setter, for the provider name, is package-private,
 * so just this package can change a value after parsing.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.annotations.SerializedName;

public class Content {

    /**
     * Both the plain id and the id_str form are kept as strings, without conversion.
     */
    private String id;

    @SerializedName("id_str")
    private String idStr;

    /**
     * A count stored as Float; getRetweetCount truncates it, so 3.7 gives 3.
     */
    @SerializedName("retweet_count")
    private Float retweetCount;

    @SerializedName("favorite_count")
    private Float favoriteCount;

    private Entities entities;

    @SerializedName("extended_entities")
    private Entities extendedEntities;

    private User user;

    /**
     * Kept as the raw string; nothing here parses it into a date.
     */
    @SerializedName("created_at")
    private String createdAt;

    private String text;

    @SerializedName("media_id")
    private String mediaId;

    private String url;

    @SerializedName("contenturl")
    private String contentUrl;

    @SerializedName("author_id")
    private String authorId;

    @SerializedName("author_url")
    private String authorUrl;

    @SerializedName("provider_name")
    private String providerName;

    private Float height;

    @SerializedName("thumbnail_height")
    private Float thumbnailHeight;

    private String html;

    private Float width;

    private String version;

    private String title;

    @SerializedName("provider_url")
    private String providerUrl;

    @SerializedName("author_name")
    private String authorName;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    private String type;

    @SerializedName("thumbnail_width")
    private Float thumbnailWidth;

    public Entities getExtendedEntities() {
        return extendedEntities;
    }

    public String getIdStr() {
        return idStr;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null rather than 0 when the count was absent, so unboxing needs a null check first.
     */
    public Integer getRetweetCount() {
        return retweetCount == null ? null : retweetCount.intValue();
    }

    public Integer getFavoriteCount() {
        return favoriteCount == null ? null : favoriteCount.intValue();
    }

    /**
     * Returns the entities member despite the getter's name. Extended entities have their own
     * getter.
     */
    public Entities getEntries() {
        return entities;
    }

    public User getUser() {
        return user;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getText() {
        return text;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getUrl() {
        return url;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * Truncates toward zero; null when the height was absent.
     */
    public Integer getHeight() {
        return height == null ? null : height.intValue();
    }

    public Integer getThumbnailHeight() {
        return thumbnailHeight == null ? null : thumbnailHeight.intValue();
    }

    public String getHtml() {
        return html;
    }

    public Integer getWidth() {
        return width == null ? null : width.intValue();
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getType() {
        return type;
    }

    public Integer getThumbnailWidth() {
        return thumbnailWidth == null ? null : thumbnailWidth.intValue();
    }

    /**
     * Package-private, so only code in this package can replace the provider name after parsing.
     */
    void setProviderName(String providerName) {
        this.providerName = providerName;
    }

}
