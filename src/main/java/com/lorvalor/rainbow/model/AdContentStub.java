package com.lorvalor.rainbow.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class AdContentStub extends NativeContentStub implements Parcelable, Serializable {

    public static final String BRAND_CONNECT_SECTION_NAME = "Brand Connect";
    /**
     * The first int in the parcel is the stored type; it is read here and passed with the parcel
     * to the protected constructor, which forwards it to the superclass constructor before reading
     * this class's own fields.
     */
    public static final Creator<AdContentStub> CREATOR = new Creator<AdContentStub>() {
        @Override
        public AdContentStub createFromParcel(Parcel in) {
            return new AdContentStub(in.readInt(), in);
        }

        @Override
        public AdContentStub[] newArray(int size) {
            return new AdContentStub[size];
        }
    };

    private AdId uniqueId;
    private String headLine;
    private String mimeType;
    private String beaconUrl;
    private String clickThruUrl;
    private String creativeTypeName;
    private String portraitImageUrl;
    private String landscapeImageUrl;
    private String creativeType;
    private String order;
    /**
     * Gson maps the JSON key "contentUrl" to this field, which is separate from the inherited
     * contentUrl that the no-argument constructor sets.
     */
    @SerializedName("contentUrl")
    private String nativeContentUrl;
    private String contentType;

    public AdContentStub() {
        super();
        this.type = 1;

        // Unique placeholder content URL for this ad
        this.contentUrl = "ad://" + UUID.randomUUID().toString();
    }

    public AdId getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(AdId uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getHeadLine() {
        return headLine;
    }

    public void setHeadLine(String headLine) {
        this.headLine = headLine;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getBeaconUrl() {
        return beaconUrl;
    }

    public void setBeaconUrl(String beaconUrl) {
        this.beaconUrl = beaconUrl;
    }

    public String getClickThruUrl() {
        return clickThruUrl;
    }

    public void setClickThruUrl(String clickThruUrl) {
        this.clickThruUrl = clickThruUrl;
    }

    public String getCreativeTypeName() {
        return creativeTypeName;
    }

    public void setCreativeTypeName(String creativeTypeName) {
        this.creativeTypeName = creativeTypeName;
    }

    public String getPortraitImageUrl() {
        return portraitImageUrl;
    }

    public void setPortraitImageUrl(String portraitImageUrl) {
        this.portraitImageUrl = portraitImageUrl;
    }

    public String getLandscapeImageUrl() {
        return landscapeImageUrl;
    }

    public void setLandscapeImageUrl(String landscapeImageUrl) {
        this.landscapeImageUrl = landscapeImageUrl;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public void setCreativeType(String creativeType) {
        this.creativeType = creativeType;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getNativeContentUrl() {
        return nativeContentUrl;
    }

    public void setNativeContentUrl(String nativeContentUrl) {
        this.nativeContentUrl = nativeContentUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Brand-connect creatives report the fixed "Brand Connect" section regardless of the section
     * the superclass holds; every other ad keeps the superclass's answer.
     */
    @Override
    public String getSectionId() {
        if (isBrandConnect()) {
            return BRAND_CONNECT_SECTION_NAME;
        }
        return super.getSectionId();
    }

    /**
     * Equal only when the other object is an AdContentStub, the superclass equals agrees, and each
     * of the twelve fields matches, with two nulls counting as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdContentStub)) return false;
        if (!super.equals(o)) return false;

        AdContentStub that = (AdContentStub) o;

        if (beaconUrl != null ? !beaconUrl.equals(that.beaconUrl) : that.beaconUrl != null) return false;
        if (clickThruUrl != null ? !clickThruUrl.equals(that.clickThruUrl) : that.clickThruUrl != null) return false;
        if (creativeTypeName != null ? !creativeTypeName.equals(that.creativeTypeName) : that.creativeTypeName != null)
            return false;
        if (headLine != null ? !headLine.equals(that.headLine) : that.headLine != null) return false;
        if (landscapeImageUrl != null ? !landscapeImageUrl.equals(that.landscapeImageUrl) : that.landscapeImageUrl != null)
            return false;
        if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null) return false;
        if (portraitImageUrl != null ? !portraitImageUrl.equals(that.portraitImageUrl) : that.portraitImageUrl != null)
            return false;
        if (uniqueId != null ? !uniqueId.equals(that.uniqueId) : that.uniqueId != null) return false;
        if (creativeType != null ? !creativeType.equals(that.creativeType) : that.creativeType != null) return false;
        if (order != null ? !order.equals(that.order) : that.order != null) return false;
        if (nativeContentUrl != null ? !nativeContentUrl.equals(that.nativeContentUrl) : that.nativeContentUrl != null)
            return false;
        return contentType != null ? contentType.equals(that.contentType) : that.contentType == null;

    }

    /**
     * Folds each field's hash into the superclass hash as result = 31 * result + h, with null
     * contributing 0, over the same fields equals checks so equal ads hash alike; for example a
     * superclass hash of 1 with every field null yields 1 multiplied by 31 twelve times, wrapping
     * on int overflow.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uniqueId != null ? uniqueId.hashCode() : 0);
        result = 31 * result + (headLine != null ? headLine.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (beaconUrl != null ? beaconUrl.hashCode() : 0);
        result = 31 * result + (clickThruUrl != null ? clickThruUrl.hashCode() : 0);
        result = 31 * result + (creativeTypeName != null ? creativeTypeName.hashCode() : 0);
        result = 31 * result + (portraitImageUrl != null ? portraitImageUrl.hashCode() : 0);
        result = 31 * result + (landscapeImageUrl != null ? landscapeImageUrl.hashCode() : 0);
        result = 31 * result + (creativeType != null ? creativeType.hashCode() : 0);
        result = 31 * result + (order != null ? order.hashCode() : 0);
        result = 31 * result + (nativeContentUrl != null ? nativeContentUrl.hashCode() : 0);
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AdContentStub{" +
                "uniqueId=" + uniqueId +
                ", headLine='" + headLine + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", beaconUrl='" + beaconUrl + '\'' +
                ", clickThruUrl='" + clickThruUrl + '\'' +
                ", creativeTypeName='" + creativeTypeName + '\'' +
                ", portraitImageUrl='" + portraitImageUrl + '\'' +
                ", landscapeImageUrl='" + landscapeImageUrl + '\'' +
                ", order='" + order + '\'' +
                ", nativeContentUrl='" + nativeContentUrl + '\'' +
                ", contentType='" + contentType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field for field, including the two AdId
        // strings written inline because AdId is not Parcelable; uniqueId must be non-null here or
        // this throws NullPointerException.
        super.writeToParcel(dest, flags);
        dest.writeString(uniqueId.campaignId);
        dest.writeString(uniqueId.creativeId);
        dest.writeString(this.headLine);
        dest.writeString(this.mimeType);
        dest.writeString(this.beaconUrl);
        dest.writeString(this.clickThruUrl);
        dest.writeString(this.creativeTypeName);
        dest.writeString(this.portraitImageUrl);
        dest.writeString(this.landscapeImageUrl);
        dest.writeString(this.creativeType);
        dest.writeString(this.order);
        dest.writeString(this.nativeContentUrl);
        dest.writeString(this.contentType);
    }

    /**
     * Always builds a fresh AdId, so an unparceled ad has a non-null uniqueId even when both id
     * strings were written as null.
     */
    protected AdContentStub(int type, Parcel in) {
        super(type, in);
        uniqueId = new AdId();
        uniqueId.campaignId = in.readString();
        uniqueId.creativeId = in.readString();
        this.headLine = in.readString();
        this.mimeType = in.readString();
        this.beaconUrl = in.readString();
        this.clickThruUrl = in.readString();
        this.creativeTypeName = in.readString();
        this.portraitImageUrl = in.readString();
        this.landscapeImageUrl = in.readString();
        this.creativeType = in.readString();
        this.order = in.readString();
        this.nativeContentUrl = in.readString();
        this.contentType = in.readString();
    }

    /**
     * Compared case-insensitively, so "External" or "EXTERNAL" match; a null creativeType returns
     * false here and in the two checks below.
     */
    public boolean isExternalAd() {
        return "external".equalsIgnoreCase(creativeType);
    }

    public boolean isHouseAd() {
        return "housead".equalsIgnoreCase(creativeType);
    }

    public boolean isBrandConnect() {
        return "brandconnect".equalsIgnoreCase(creativeType);
    }

    /**
     * Unlike the creativeType checks, this match is exact and case-sensitive, so "Text" does not
     * count and a null contentType returns false.
     */
    public boolean isNativeContentAd() {
        return contentType != null && contentType.contentEquals("text");
    }

    /**
     * Pairs a campaign id with a creative id; equality and hashing use both fields, null-safely.
     */
    public static class AdId implements Serializable {

        private String campaignId;
        private String creativeId;

        public String getCampaignId() {
            return campaignId;
        }

        public void setCampaignId(String campaignId) {
            this.campaignId = campaignId;
        }

        public String getCreativeId() {
            return creativeId;
        }

        public void setCreativeId(String creativeId) {
            this.creativeId = creativeId;
        }

        /**
         * Inserts both values verbatim without quotes, so creativeId "12" and campaignId "34" give
         * {"creativeid":12 , "campaignid":34}.
         */
        public String toJson() {
            return "{\"creativeid\":" + creativeId + " , \"campaignid\":" + campaignId + "}";
        }

        @Override
        public String toString() {
            return "AdId{" +
                    "campaignId=" + campaignId +
                    ", creativeId=" + creativeId +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AdId)) return false;

            AdId adId = (AdId) o;

            if (campaignId != null ? !campaignId.equals(adId.campaignId) : adId.campaignId != null) return false;
            return creativeId != null ? creativeId.equals(adId.creativeId) : adId.creativeId == null;

        }

        @Override
        public int hashCode() {
            // Starts from campaignId and folds in creativeId as 31 * result + h, null counting as
            // 0, matching the two fields equals compares.
            int result = campaignId != null ? campaignId.hashCode() : 0;
            result = 31 * result + (creativeId != null ? creativeId.hashCode() : 0);
            return result;
        }
    }

}
