/*
 * Gson-mapped onboarding configuration: an id passed to the event listener, an enabled flag, a
 * list of screens of which the fragment shows the first, and an optional bottom button.
 */
package com.lorvalor.rainbow.onboarding

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

class OnboardingConfig : Serializable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("enabled")
    var enabled: Boolean? = null

    @SerializedName("screens")
    var screens: List<Screen>? = null

    @SerializedName("bottomButton")
    var bottomButton: BottomButton? = null

    companion object {
        @JvmStatic
        fun fromJSONObject(json: JSONObject): OnboardingConfig {
            return Gson().fromJson(json.toString(), OnboardingConfig::class.java)
        }
    }
}
