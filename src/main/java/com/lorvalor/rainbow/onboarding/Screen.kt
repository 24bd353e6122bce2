/*
 * Holds one onboarding screen as Gson maps it from JSON keys of the same names. Every field is
 * nullable, so keys missing from the JSON stay null. Serializable lets it go into a Bundle.
 */
package com.lorvalor.rainbow.onboarding

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Screen : Serializable {

  @SerializedName("deviceImage")
  var deviceImage: String? = null

  @SerializedName("command1")
  var command1: Command? = null

  @SerializedName("command2")
  var command2: Command? = null

  @SerializedName("command3")
  var command3: Command? = null

  @SerializedName("title")
  var title: String? = null

  @SerializedName("description")
  var description: String? = null

  @SerializedName("magnifierImage")
  var magnifierImage: String? = null

}
