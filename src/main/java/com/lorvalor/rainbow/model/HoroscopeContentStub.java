/*
 * Adds a topper URL to the base content stub and builds the horoscope variant of it. Its Parcel
 * form is the base layout followed by the topper URL. The base creator reads the type code and
 * then calls the Parcel constructor here. This class's own CREATOR reads and discards that code
 * before doing the same.
 */
package com.lorvalor.rainbow.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HoroscopeContentStub extends NativeContentStub implements Parcelable {
    private final String topperUrl;

    public HoroscopeContentStub(String topperUrl) {
        super();

        // 3 equals HOROSCOPE_TYPE, the code the base creator switches on to rebuild this subclass
        // from a Parcel.
        this.type = 3;
        this.topperUrl = topperUrl;
    }

    HoroscopeContentStub(Parcel in) {
        super(HOROSCOPE_TYPE, in);
        // Read last because writeToParcel appends it after every base field, and the two orders
        // must match exactly.
        this.topperUrl = in.readString();
    }

    public String getTopperUrl() {
        return topperUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(topperUrl);
    }

    public static final Parcelable.Creator<HoroscopeContentStub> CREATOR = new Parcelable.Creator<HoroscopeContentStub>() {
        public HoroscopeContentStub createFromParcel(Parcel in) {
            // skip the type written first by NativeContentStub.writeToParcel
            in.readInt();
            return new HoroscopeContentStub(in);
        }

        public HoroscopeContentStub[] newArray(int size) {
            return new HoroscopeContentStub[size];
        }
    };
}
