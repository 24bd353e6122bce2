/*
 * Holds one comic strip's metadata and chosen image (size and url), filled either by Gson or by
 * the deserializer, and passed between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must handle the fields in the same order.
 */
package com.lorvalor.android.comics.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Encapsulates text and other resources comprising the comic strip.
 */
public class ComicStrip implements Parcelable {
    /**
     * Gson maps the JSON key "_id" onto Id.
     */
    @SerializedName(value="_id")
    String Id;
    public String name;
    public String author;
    String provider;
    public Date published;
    int width, height;
    public String url;

    public ComicStrip() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other shifts every later value into the wrong field.
     */
    protected ComicStrip(Parcel in) {
        Id = in.readString();
        name = in.readString();
        author = in.readString();
        provider = in.readString();
        published = (Date) in.readSerializable();
        width = in.readInt();
        height = in.readInt();
        url = in.readString();
    }

    public static Creator<ComicStrip> CREATOR = new Creator<ComicStrip>() {

        @Override
        public ComicStrip createFromParcel(Parcel in) {
            return new ComicStrip(in);
        }

        @Override
        public ComicStrip[] newArray(int size) {
            // Negative sizes are clamped to zero, so array creation cannot throw
            // NegativeArraySizeException.
            return new ComicStrip[Math.max(size, 0)];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeString(name);
        dest.writeString(author);
        dest.writeString(provider);
        dest.writeSerializable(published);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(url);
    }

    @Override
    public String toString() {
        return "ComicStrip{" +
                "Id='" + Id + '\'' +
                ", name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", provider='" + provider + '\'' +
                ", published=" + published +
                ", width=" + width +
                ", height=" + height +
                ", url='" + url + '\'' +
                '}';
    }
}
