/*
 * Groups full-width and thumbnail bundle settings with the audio API base URL.
 */
package com.lorvalor.rainbow.model

data class AudioConfig(
    val fullWidth: BundleConfig,
    val thumbnail: BundleConfig,
    val audioApiBaseUrl: String)
