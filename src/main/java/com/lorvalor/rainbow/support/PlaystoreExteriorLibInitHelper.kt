/*
 * Starts AppsFlyer for the Play Store flavour and passes new FCM push tokens to it.
 * initExteriorLibs builds the dev key by decrypting one hex resource string with a second hex
 * resource string used as the IV. Any failure is reported through CrashWrapper, and AppsFlyer is
 * then not started. onNewToken forwards each refreshed token to AppsFlyer as the
 * uninstall-tracking token.
 */
package com.lorvalor.rainbow.support

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.util.Log
import com.evrerel.android.commons.appsFlyer.AppsFlyer
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.util.CrashWrapper
import com.lorvalor.util.EncryptionUtils

class PlaystoreExteriorLibInitHelper : ExteriorLibInitHelper(), RainbowApplication.FCMPushNotificationTokenReceiver {
    companion object {
        fun initExteriorLibs(context: Context, resources: Resources) {
            var appsFlyerDevKey: String? = null
            try {
                // Any exception while converting the hex strings or decrypting is caught, which
                // leaves the key null.
                appsFlyerDevKey = String(
                        EncryptionUtils.decrypt(EncryptionUtils.hexStringToByteArray(resources.getString(R.string.apps_flyer_ed)),
                        EncryptionUtils.hexStringToByteArray(resources.getString(R.string.apps_flyer_ivs))))

            } catch (e: Exception) {
                Log.e("PExteriorLibInitHelper", "Error parsing appsFlyer SDK dev key")
                CrashWrapper.sendException(RuntimeException("Error parsing appsFlyer SDK dev key", e))
            }

            // Returning here means AppsFlyer.init is never called without a key.
            if (appsFlyerDevKey == null) {
                CrashWrapper.sendException(RuntimeException("Null AppsFlyer SDK dev key"))
                return
            }
            // The cast fails with a ClassCastException unless the caller passes the Application
            // context.
            AppsFlyer.init(context as Application, appsFlyerDevKey, true)
        }
    }

    /**
     * Called as an FCMPushNotificationTokenReceiver whenever a new push token is issued.
     */
    override fun onNewToken(context: Context, newToken: String) {
        AppsFlyer.updateServerUninstallToken(context, newToken)
    }
}
