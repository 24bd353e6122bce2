/*
 * Sets up the comScore SDK for the app. It installs a guarded context, sets credentials from
 * string resources and enables auto-update. It then seeds the consent label from the current CCPA
 * opt-out. Finally it registers lifecycle callbacks that handle sessions and later consent changes
 * through updateConsent. init must run before activities resume so the callbacks start from the
 * right status.
 */
package com.lorvalor.rainbow.util

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContextWrapper
import com.comscore.analytics.comScore
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils
import com.lorvalor.rainbow.R
import java.util.HashMap

class ComScoreHelper {

    fun init(app: Application) {
        // Wraps the context so unregistering a receiver that is not registered does not crash
        comScore.setAppContext(object : ContextWrapper(app) {
            // Only IllegalArgumentException is swallowed; any other failure still propagates.
            override fun unregisterReceiver(receiver: BroadcastReceiver) {
                try {
                    super.unregisterReceiver(receiver)
                } catch (e: IllegalArgumentException) {
                    // receiver was not registered
                }
            }
        })
        comScore.setCustomerC2(app.resources.getString(R.string.comscore_client_id))
        comScore.setPublisherSecret(app.resources.getString(R.string.comscore_secret))
        comScore.enableAutoUpdate(300, false)

        // Same label rule as updateConsent: opted out sets cs_ucfr to "0", otherwise to an empty
        // string.
        val isCcpaOptedOut = CCPAUtils.hasUserOptedOutCCPAAdsTracking(app)
        val map = HashMap<String, String>()
        if (isCcpaOptedOut) {
            map["cs_ucfr"] = "0"
        } else {
            map["cs_ucfr"] = ""
        }

        comScore.setLabels(map)


        comScore.setDebug(false)
        // Passing the status read here lets the first resume skip a repeat consent update when
        // nothing changed.
        app.registerActivityLifecycleCallbacks(
            ComScoreActivityLifecycleCallbacks(
                isCcpaOptedOut,
                this
            )
        )
    }

    companion object {
        @JvmStatic
        fun updateConsent(isCcpaOptedOut: Boolean) {
            if (isCcpaOptedOut) {
                comScore.setLabel("cs_ucfr", "0")
            } else {
                comScore.setLabel("cs_ucfr", "")
            }
            comScore.hidden()
        }
    }
}
