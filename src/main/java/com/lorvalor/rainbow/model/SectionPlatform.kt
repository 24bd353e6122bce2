/*
 * Lists target platforms, each mapped by Gson to the lowercase JSON name shown.
 */
package com.lorvalor.rainbow.model

import com.google.gson.annotations.SerializedName

enum class SectionPlatform {
    @SerializedName("web") WEB,
    @SerializedName("phone") PHONE,
    @SerializedName("tablet") TABLET,
    @SerializedName("applenews") APPLENEWS

}
