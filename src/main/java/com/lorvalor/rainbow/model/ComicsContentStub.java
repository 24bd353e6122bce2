/*
 * Models a comics entry as a NativeContentStub of type 2, holding a topper image URL and a list of
 * ComicsStrip items. Parceling writes the superclass part, then the topper URL, then the strips as
 * a typed list. CREATOR drops the stored type int, and the Parcel constructor passes 2 to the
 * superclass before reading the same fields back in that order.
 */
package com.lorvalor.rainbow.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basic information about a comics content to be displayed.
 */
public class ComicsContentStub extends NativeContentStub implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static Parcelable.Creator<ComicsContentStub> CREATOR = new Creator<ComicsContentStub>() {
        @Override
        public ComicsContentStub createFromParcel(Parcel source) {
            // Skip the stored type; comics stubs always use type 2
            source.readInt();
            return new ComicsContentStub(source);
        }

        @Override
        public ComicsContentStub[] newArray(int size) {
            return new ComicsContentStub[size];
        }
    };

    private String _topperUrl;
    private List<ComicsStrip> _strips;

    protected ComicsContentStub() {
        super();
        this.type = 2;
    }

    public ComicsContentStub(String topperUrl) {
        super();
        this.type = 2;
        _topperUrl = topperUrl;
    }

    protected ComicsContentStub(Parcel source) {
        super(2, source);
        _topperUrl = source.readString();
        // readTypedList fills an existing list, so one is created before reading.
        _strips = new ArrayList<>();
        source.readTypedList(_strips, ComicsStrip.CREATOR);
    }

    public List<ComicsStrip> getStrips() {
        // Returns an immutable empty list instead of null, so callers can iterate without a null
        // check but cannot add to the result when no strips are set.
        return _strips == null ? Collections.<ComicsStrip>emptyList() : _strips;
    }

    public void setStrips(List<ComicsStrip> strips) {
        _strips = strips;
    }

    public String getTopperUrl() {
        return _topperUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(_topperUrl);
        dest.writeTypedList(_strips);
    }
}
