/*
 * Holds one search hit as nine strings: id, content type, URL, thumbnail, two headlines, display
 * time, byline and blurb. parse maps lowercase JSON keys onto them. systemid and contenturl are
 * required, contenttype falls back to "unknown", and every other field becomes null when absent or
 * JSON null. writeToParcel and the Parcel constructor share a fixed order that differs from the
 * declaration order, with url seventh.
 */
package com.lorvalor.rainbow.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search result item
 */
public class SearchResultItem implements Parcelable {

    private String systemId;
    private String contentType;
    private String url;
    private String thumbUrl;
    private String headline;
    private String webHeadline;
    private String displayDateTime;
    private String byLine;
    private String blurb;

    public SearchResultItem() {
    }

    /**
     * getString throws JSONException when "systemid" or "contenturl" is missing, so a hit without
     * either cannot be built.
     */
    public static SearchResultItem parse(JSONObject response) throws JSONException {
        SearchResultItem item = new SearchResultItem();
        item.systemId = response.getString("systemid");
        // The has-and-not-isNull test sends both a missing key and an explicit JSON null to the
        // fallback value.
        item.contentType = response.has("contenttype") && !response.isNull("contenttype") ? response.getString("contenttype") : "unknown";
        item.url = response.getString("contenturl");
        // The thumbnail comes from "smallthumburl" and the URL from "contenturl"; the JSON names
        // differ from the field names.
        item.thumbUrl = response.has("smallthumburl") && !response.isNull("smallthumburl") ? response.getString("smallthumburl") : null;
        item.headline = response.has("headline") && !response.isNull("headline") ? response.getString("headline") : null;
        item.webHeadline = response.has("webheadline") && !response.isNull("webheadline") ? response.getString("webheadline") : null;
        item.displayDateTime = response.has("displaydatetime") && !response.isNull("displaydatetime") ? response.getString("displaydatetime") : null;
        item.byLine = response.has("byline") && !response.isNull("byline") ? response.getString("byline") : null;
        // Only blurb is trimmed, so a blurb of spaces becomes an empty string, not null.
        item.blurb = response.has("blurb") && !response.isNull("blurb") ? response.getString("blurb").trim() : null;
        return item;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getHeadline() {
        return headline;
    }

    public String getWebHeadline() {
        return webHeadline;
    }

    public String getDisplayDateTime() {
        return displayDateTime;
    }

    public String getUrl() {
        return url;
    }

    public String getByLine() {
        return byLine;
    }

    public String getBlurb() {
        return blurb;
    }

    /**
     * Must mirror writeToParcel field for field; moving url in one method but not the other would
     * shift every later string.
     */
    protected SearchResultItem(Parcel in) {
        systemId = in.readString();
        contentType = in.readString();
        thumbUrl = in.readString();
        headline = in.readString();
        webHeadline = in.readString();
        displayDateTime = in.readString();
        url = in.readString();
        byLine = in.readString();
        blurb = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so the optional fields pass through the Parcel as null.
        dest.writeString(systemId);
        dest.writeString(contentType);
        dest.writeString(thumbUrl);
        dest.writeString(headline);
        dest.writeString(webHeadline);
        dest.writeString(displayDateTime);
        dest.writeString(url);
        dest.writeString(byLine);
        dest.writeString(blurb);
    }

    public static final Creator<SearchResultItem> CREATOR = new Creator<SearchResultItem>() {
        @Override
        public SearchResultItem createFromParcel(Parcel in) {
            return new SearchResultItem(in);
        }

        @Override
        public SearchResultItem[] newArray(int size) {
            return new SearchResultItem[size];
        }
    };
}
