/*
 * Holds update settings for two stores, each a VersionConfig built empty and then filled in place
 * from the matching JSON object when present.
 */
package com.lorvalor.rainbow.model

import org.json.JSONObject

data class AppUpdateConfig(val amazon: VersionConfig, val playStore: VersionConfig){

    companion object {
        @JvmStatic
        fun fromJSONObject(obj: JSONObject): AppUpdateConfig {
            // Starts from empty configs, so a missing store key keeps its defaults.
            val appUpdateConfig = AppUpdateConfig()
            VersionConfig.updateConfig(obj.optJSONObject("amazon"), appUpdateConfig.amazon)
            VersionConfig.updateConfig(obj.optJSONObject("playStore"), appUpdateConfig.playStore)

            return appUpdateConfig
        }
    }

    constructor() : this(
        amazon = VersionConfig(),
            playStore = VersionConfig()
    )
}
