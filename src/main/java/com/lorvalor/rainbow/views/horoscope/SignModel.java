/*
 * Parcelable data for one sign: fixed name, order, url and date text, plus a mutable text and two
 * image regions with their aspect ratios. When an image rectangle is missing, the small image
 * defaults to the full unit square and the large one to a band across the middle of the height.
 * Both aspect ratios are set to fixed values whatever rectangles are given. Fields are written and
 * read in one fixed order, and the two sides must stay in step.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class SignModel implements Parcelable {
    public final String name;
    public final int order;
    public final String url;
    public final String datesStr;
    public String text = "";
    public RectF smallImage;
    public float smallAr;
    public RectF largeImage;
    public float largeAr;

    public SignModel(String name, int order, String url, String datesStr) {
        this(name, order, url, datesStr, null, null);
    }

    public SignModel(String name, int order, String url, String datesStr, @Nullable RectF smallImage, @Nullable RectF largeImage) {
        this.name = name;
        this.order = order;
        this.url = url;
        this.datesStr = datesStr;

        if (smallImage == null) {
            smallImage = new RectF(0, 0, 1, 1);
        }
        if (largeImage == null) {
            // Since 0.2111 + 0.7889 = 1, the default large region is centred vertically, spans
            // about 58% of the height and covers the full width.
            largeImage = new RectF(0, 0.2111f, 1f, 0.7889f);
        }

        this.smallImage = smallImage;
        // Fixed constants, not computed from the rectangles.
        this.smallAr = 1.4444f;

        this.largeImage = largeImage;
        this.largeAr = 2.5f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every field after the change.
     */
    protected SignModel(Parcel in) {
        // The class loader of SignModel is passed to readParcelable for the two RectF fields.
        ClassLoader cl = SignModel.class.getClassLoader();
        name = in.readString();
        order = in.readInt();
        url= in.readString();
        datesStr = in.readString();
        text = in.readString();
        smallImage = in.readParcelable(cl);
        smallAr = in.readFloat();
        largeImage = in.readParcelable(cl);
        largeAr = in.readFloat();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeString(url);
        dest.writeString(datesStr);
        dest.writeString(text);
        dest.writeParcelable(smallImage, flags);
        dest.writeFloat(smallAr);
        dest.writeParcelable(largeImage, flags);
        dest.writeFloat(largeAr);
    }

    /**
     * Lets Android recreate SignModel objects and arrays from a Parcel.
     */
    public static final Creator<SignModel> CREATOR = new Creator<SignModel>() {
        public SignModel createFromParcel(Parcel in) {
            return new SignModel(in);
        }

        public SignModel[] newArray(int size) {
            return new SignModel[size];
        }
    };
}
