/*
 * Gson-mapped bottom button of the onboarding config: its label and the action name that becomes
 * the view's tag.
 */
package com.lorvalor.rainbow.onboarding

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BottomButton : Serializable {
    @SerializedName("text")
    var text: String? = null

    @SerializedName("action")
    var action: String? = null
}
