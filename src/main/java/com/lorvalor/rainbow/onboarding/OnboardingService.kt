/*
 * The first instance loads the config from the app's assets into a process-wide companion field;
 * the shown flag lives in private shared preferences. getOnboardingConfig returns null until some
 * instance has been built and the asset parsed.
 */
package com.lorvalor.rainbow.onboarding

import android.content.Context
import org.json.JSONObject

/** Onboarding state: the config (assets/onboarding_config.json) and whether it has been shown. */
class OnboardingService(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)

    init {
        if (config == null) {
            config = try {
                context.assets.open(CONFIG_ASSET).bufferedReader().use {
                    OnboardingConfig.fromJSONObject(JSONObject(it.readText()))
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    val isShown: Boolean
        get() = prefs.getBoolean(KEY_SHOWN, false)

    fun setShownFlag(shown: Boolean) {
        // apply writes to disk in the background; isShown sees the new value at once from the
        // in-memory preferences.
        prefs.edit().putBoolean(KEY_SHOWN, shown).apply()
    }

    companion object {
        private const val CONFIG_ASSET = "onboarding_config.json"
        private const val KEY_SHOWN = "onboarding_shown"
        private var config: OnboardingConfig? = null

        @JvmStatic
        fun getOnboardingConfig(): OnboardingConfig? = config
    }
}
