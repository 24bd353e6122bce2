/*
 * Holds one comic strip's title, author, image URL and publication date as a Parcelable and
 * Serializable value. The Parcel constructor reads title, author, image URL and date in exactly
 * the order writeToParcel writes them, and CREATOR rebuilds strips through it. Title has no setter
 * and is set only by a constructor, while the other three fields have package-private setters.
 */
package com.lorvalor.rainbow.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ComicsStrip implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static Parcelable.Creator<ComicsStrip> CREATOR = new Parcelable.Creator<ComicsStrip>() {
        @Override
        public ComicsStrip createFromParcel(Parcel parcel) {
            return new ComicsStrip(parcel);
        }

        @Override
        public ComicsStrip[] newArray(int i) {
            return new ComicsStrip[i];
        }
    };

    private String title;
    private String author;
    private String imgUrl;
    /**
     * Stored as a raw long; the no-argument constructor leaves it 0.
     */
    private long pubDate;

    public ComicsStrip() {
    }

    public ComicsStrip(String title, String author, String imgUrl, long pubDate) {
        this.title = title;
        this.author = author;
        this.imgUrl = imgUrl;
        this.pubDate = pubDate;
    }

    protected ComicsStrip(Parcel in) {
        title = in.readString();
        author = in.readString();
        imgUrl = in.readString();
        pubDate = in.readLong();
    }

    public String getTitle() {
        // A null title comes back as "", while the author and image URL getters may return null.
        return title == null ? "" : title;
    }

    public String getAuthor() {
        return author;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public long getPubDate() {
        return pubDate;
    }

    void setAuthor(String author) {
        this.author = author;
    }

    void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(imgUrl);
        dest.writeLong(pubDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
