/*
 * Holds reminder screen settings that Gson fills from the JSON keys "enabled" and "frequency",
 * read back through final getters.
 */
package com.lorvalor.android.paywall.reminder;

import com.google.gson.annotations.SerializedName;

public class ReminderScreenConfig {
    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("frequency")
    public long frequency;

    public final boolean isEnabled() {
        return enabled;
    }

    public final long getFrequency() {
        return frequency;
    }
}
