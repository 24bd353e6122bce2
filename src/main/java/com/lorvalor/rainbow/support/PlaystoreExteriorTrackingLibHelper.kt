/*
 * Translates the app's paywall tracking events into AppsFlyer events. It copies the value map,
 * renaming four paywall keys and leaving the rest unchanged. It then maps three event names to
 * af_login, af_purchase and af_paywall, and drops every other event name.
 */
package com.lorvalor.rainbow.support

import android.content.Context
import com.evrerel.android.commons.appsFlyer.AppsFlyerMeasurement

class PlaystoreExteriorTrackingLibHelper : ExteriorTrackingLibHelper() {
    override fun trackEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        // A null input map stays null and is passed on as null.
        var modifiedEventValues: MutableMap<String, Any>? = null
        if (eventValues != null) {
            modifiedEventValues = mutableMapOf()
            for ((key, value) in eventValues) {
                // Paywall keys are renamed to their AppsFlyer counterparts; other keys pass through
                val newKey = when(key) {
                    "PAYWALL_PURCHASE_CONTENT_ID" -> "af_content_id"
                    "PAYWALL_PURCHASE_CONTENT" -> "af_content"
                    "PAYWALL_PURCHASE_CURRENCY" -> "af_currency"
                    "PAYWALL_PURCHASE_REVENUE" -> "af_revenue"
                    else -> key
                }
                // If the input holds both a paywall key and its AppsFlyer name, for example
                // PAYWALL_PURCHASE_CURRENCY and af_currency, the one iterated last decides the
                // value.
                modifiedEventValues[newKey] = value
            }
        }

        // Any event name other than these three is not sent.
        when (eventName)
        {
            "PAYWALL_LOGIN_SUCCESS" -> AppsFlyerMeasurement.trackEvent(context, "af_login", modifiedEventValues)
            "PAYWALL_PURCHASE" -> AppsFlyerMeasurement.trackEvent(context, "af_purchase", modifiedEventValues)
            "PAYWALL_OVERLAY" -> AppsFlyerMeasurement.trackEvent(context, "af_paywall", modifiedEventValues)
        }

    }
}
