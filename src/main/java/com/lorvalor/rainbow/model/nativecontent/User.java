/*
 * User profile filled by Gson, where @SerializedName maps snake_case JSON keys onto camelCase
 * fields that the getters expose read-only.
 */
package com.lorvalor.rainbow.model.nativecontent;

import com.google.gson.annotations.SerializedName;

public class User {
    private String name;
    @SerializedName("screen_name")
    private String screenName;
    private String location;
    /**
     * Counts are held as strings, so a numeric JSON value arrives as its text and callers must
     * parse it themselves.
     */
    @SerializedName("friends_count")
    private String friendsCount;
    @SerializedName("followers_count")
    private String followersCount;
    @SerializedName("listed_count")
    private String listedCount;
    @SerializedName("favourites_count")
    private String favouritesCount;
    @SerializedName("profile_image_url")
    private String profileImageUrl;
    /**
     * The id is read from id_str as text, so a large id keeps every digit instead of passing
     * through a floating-point number.
     */
    @SerializedName("id_str")
    private String idStr;

    public String getName() {
        return name;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getLocation() {
        return location;
    }

    public String getFriendsCount() {
        return friendsCount;
    }

    public String getFollowersCount() {
        return followersCount;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getIdStr() {
        return idStr;
    }

    public String getListedCount() {
        return listedCount;
    }
}
