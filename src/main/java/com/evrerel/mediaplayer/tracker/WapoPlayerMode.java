/*
 * Player display mode; toString gives the lowercase label that is sent as the mode parameter.
 */
package com.evrerel.mediaplayer.tracker;

import android.os.Parcel;
import android.os.Parcelable;

public enum WapoPlayerMode implements Parcelable {
    FULL_SCREEN("full_screen"),
    EMBED("embed");

    private final String playerMode;

    public static final Parcelable.Creator<WapoPlayerMode> CREATOR = new  Parcelable.Creator() {
        public WapoPlayerMode createFromParcel(Parcel in) {
            // Parcels carry only the ordinal, so reordering or inserting constants changes what
            // existing parcels decode to.
            return WapoPlayerMode.values()[in.readInt()];
        }

        public Object[] newArray(int size) {
            return new WapoPlayerMode[size];
        }
    };

    WapoPlayerMode(String playerMode) {
        this.playerMode = playerMode;
    }

    @Override
    public String toString() {
        return playerMode;
    }

    //region Implements Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, EMBED writes 1, and createFromParcel reads values()[1].
        dest.writeInt(this.ordinal());
    }
    //endregion
}
