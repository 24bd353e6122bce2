/*
 * Base model for one feed item, whose int type code separates ordinary content, ads, comics,
 * horoscope and login promo entries. Gson annotations map the JSON keys onto the fields. In the
 * Parcel form the type code comes first. CREATOR reads that code and picks the matching subclass
 * constructor, which reads the base fields and then any fields of its own. makeKey joins the
 * content URL and section id into a lookup key, makeId hashes that key, and isRead asks the
 * application cache for the story's state.
 */
package com.lorvalor.rainbow.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;
import com.lorvalor.rainbow.RainbowApplication;

import java.io.Serializable;
import java.util.concurrent.Callable;

import rx.Observable;

public class NativeContentStub implements Parcelable, Serializable {
    public static final int CONTENT_TYPE = 0;
    public static final int AD_TYPE = 1;
    public static final int COMICS_TYPE = 2;
    public static final int HOROSCOPE_TYPE = 3;
    public static final int LOGIN_PROMO_CONTENT_TYPE = 4;

    /**
     * Gson fills contentUrl from the JSON key "url".
     */
    @SerializedName("url")
    protected String contentUrl = null;
    protected String title = null;
    /**
     * The JSON key "sectionTitle" is stored as sectionId, and that value is what keys, equality
     * and the Parcel form use.
     */
    @SerializedName("sectionTitle")
    protected String sectionId = null;
    @SerializedName("canonical_url")
    protected String shareUrl = null;
    /**
     * sectionName has no SerializedName, so Gson uses the field name. It is carried in the Parcel
     * but plays no part in equals or hashCode.
     */
    private String sectionName;
    /**
     * Stays CONTENT_TYPE unless JSON, a subclass constructor or setType changes it.
     */
    protected int type = CONTENT_TYPE;
    protected long lmt;

    /**
     * socialImage, contentRestrictionCode and sourceUrl are not written by writeToParcel, so they
     * are null after a Parcel round trip.
     */
    @SerializedName("social_image")
    protected String socialImage = null;

    @SerializedName("content_restriction_code")
    private String contentRestrictionCode;

    @SerializedName("sourceurl")
    private String sourceUrl = null;

    public NativeContentStub() {
    }

    /**
     * Expects the type code to be read from the Parcel already. It reads the remaining base fields
     * in writeToParcel order, and subclasses then read their own additions.
     */
    protected NativeContentStub(int type, Parcel in) {
       this.type = type;
       contentUrl = in.readString();
       title = in.readString();
       sectionId = in.readString();
       shareUrl = in.readString();
       lmt = in.readLong();
       sectionName = in.readString();
    }

    /**
     * Example: ("a/b", "news") gives "a/b|news"; a null sectionId gives just "a/b", and a null
     * contentUrl becomes the text "null" through string concatenation.
     */
    public static final String makeKey(final String contentUrl, final String sectionId) {
        String key = "";

        if (sectionId == null) {
            key += "";
        } else {
            key += "|" + sectionId;
        }

        return contentUrl + key;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getContentUrl() {
        // report a missing URL to Crashlytics
        if (contentUrl == null) {
            // toString includes the title and sectionId, so the logged line shows which stub had
            // no URL. Null is still returned afterwards, so callers must handle it.
            String info = this.toString();
            FirebaseCrashlytics.getInstance().log(info);
            Exception exception = new Exception(new StringBuilder().append("contentUrl is NULL").toString());
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSocialImageUrl() {
        return socialImage;
    }

    public void setSocialImageUrl(String socialImage) {
        this.socialImage = socialImage;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLmt() {
        return lmt;
    }

    public void setLmt(long lmt) {
        this.lmt = lmt;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getSharingUrl() {
        return shareUrl;
    }

    /**
     * Horoscope and login promo stubs answer false to all three type checks, so callers compare
     * getType for those.
     */
    public boolean isNativeContent() {
        return type == CONTENT_TYPE;
    }

    public boolean isAdContent() {
        return type == AD_TYPE;
    }

    public boolean isComicsContent() {
        return type == COMICS_TYPE;
    }

    public String getContentRestrictionCode() {
        return contentRestrictionCode;
    }

    public void setContentRestrictionCode(String contentRestrictionCode) {
        this.contentRestrictionCode = contentRestrictionCode;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * The cache lookup is deferred until subscription and runs on whatever scheduler the
     * subscriber picks. It reads the contentUrl field directly, so a null URL is not reported
     * here.
     */
    public Observable<Boolean> isRead() {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return RainbowApplication.getInstance().getCacheManager().hasStoryState(contentUrl, 1);
            }
        });
    }

    /**
     * Compares lmt, type, contentUrl, sectionId, shareUrl and title only. Because of instanceof, a
     * subclass instance can equal a base instance, and its extra fields such as a topper URL are
     * not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeContentStub)) return false;

        NativeContentStub that = (NativeContentStub) o;

        if (lmt != that.lmt) return false;
        if (type != that.type) return false;
        if (contentUrl != null ? !contentUrl.equals(that.contentUrl) : that.contentUrl != null)
            return false;
        if (sectionId != null ? !sectionId.equals(that.sectionId) : that.sectionId != null)
            return false;
        if (shareUrl != null ? !shareUrl.equals(that.shareUrl) : that.shareUrl != null)
            return false;
        return title != null ? title.equals(that.title) : that.title == null;

    }

    /**
     * Hashes the same six fields that equals compares, so equal stubs hash alike; lmt is folded by
     * XORing its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = contentUrl != null ? contentUrl.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (int) (lmt ^ (lmt >>> 32));
        result = 31 * result + (sectionId != null ? sectionId.hashCode() : 0);
        result = 31 * result + (shareUrl != null ? shareUrl.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        // Prints only the URL, title and section id.
        final StringBuffer sb = new StringBuffer("NativeContentStub{");
        sb.append("contenturl='").append(contentUrl).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", sectionId='").append(sectionId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
         // The type goes first so CREATOR can choose the class before any other field is read.
         // Subclasses append their fields after sectionName.
         dest.writeInt(type);
         dest.writeString(contentUrl);
         dest.writeString(title);
         dest.writeString(sectionId);
         dest.writeString(shareUrl);
         dest.writeLong(lmt);
         dest.writeString(sectionName);
    }

    public static final Parcelable.Creator<NativeContentStub> CREATOR = new Parcelable.Creator<NativeContentStub>() {
        public NativeContentStub createFromParcel(Parcel in) {
            // Only AdContentStub is given the code. CONTENT_TYPE and any unknown code fall to the
            // base class, which keeps that numeric type.
            int type = in.readInt();
            switch (type) {
                case AD_TYPE:
                    return new AdContentStub(type, in);
                case COMICS_TYPE:
                    return new ComicsContentStub(in);
                case HOROSCOPE_TYPE:
                    return new HoroscopeContentStub(in);
                case LOGIN_PROMO_CONTENT_TYPE:
                    return new LoginPromoContentStub(in);

                default:
                    return new NativeContentStub(type, in);
            }
        }

        public NativeContentStub[] newArray(int size) {
            return new NativeContentStub[size];
        }
    };

    /**
     * Same format as the static makeKey, but it goes through the getters, so a null URL is also
     * reported to Crashlytics. Example: "a/b" with no section gives "a/b".
     */
    public final String makeKey() {
        String sectionId = getSectionId() == null ? "" : "|" + getSectionId();
        return getContentUrl() + sectionId;
    }

    /**
     * Uses String.hashCode of the key, so two different keys can yield the same id.
     */
    public int makeId() {
        return makeKey().hashCode();
    }


}
