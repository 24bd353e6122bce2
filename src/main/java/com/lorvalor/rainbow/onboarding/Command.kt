/*
 * Gson-mapped call-to-action for an onboarding screen, with every field an optional string. The
 * fragment itself reads only link and passes the whole object to CTAButton.setButton.
 */
package com.lorvalor.rainbow.onboarding

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Command: Serializable {
    @SerializedName("header")
    var header: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("text")
    var text: String? = null

    @SerializedName("link")
    var link: String? = null

    @SerializedName("style")
    var style: String? = null

    @SerializedName("action")
    var action: String? = null
}
