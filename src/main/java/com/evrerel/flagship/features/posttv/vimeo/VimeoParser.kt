package com.evrerel.flagship.features.posttv.vimeo

/**
 * Parser for Vimeo.com URLs.
 */
class VimeoParser(private val url: String) {

  /**
   * Gets the video identifier.
   */
  val extractedIdentifier: String
    get() {
      val parts = url.substringBefore("#").substringBefore("?").split("/")
      if (parts.isNullOrEmpty()) return ""

      // The identifier is the text after the last "/".
      return parts[parts.size - 1]
    }
}
