/*
 * Lists availability values, each bound by Gson to its lowercase JSON string.
 */
package com.lorvalor.rainbow.model

import com.google.gson.annotations.SerializedName

enum class SectionAvailability {
    @SerializedName("all") ALL,
    @SerializedName("national") NATIONAL,
    @SerializedName("test") TEST
}
