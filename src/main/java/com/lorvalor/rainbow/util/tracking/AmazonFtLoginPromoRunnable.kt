/*
 * Fills the given measurement map with orientation, promo type, a fixed page name and subscriber
 * type, then tracks it as an action under the event's key.
 */
package com.lorvalor.rainbow.util.tracking

import android.content.Context
import com.lorvalor.android.paywall.PaywallService

internal class AmazonFtLoginPromoRunnable(private val map: MeasurementMap<String, Any?>, private val context: Context, private val type: Measurement.AMAZON_FT_LOGIN_PROMO_TYPE, private val event: Events) : Runnable {

    override fun run() {
        Measurement.setOrientation(map, context)
        Measurement.setAmazonFTLoginPromoType(map, type)
        Measurement.setPageName(map, "amazon_login_promo")
        Measurement.setSubscriberType(map , Measurement.subscriberType)
        // The UUID is added only when the paywall service exists and a user is logged in;
        // otherwise the action is tracked without it.
        if (PaywallService.getInstance() !=null && PaywallService.getLoggedInUser()!=null) {
            Measurement.setUUID(map, PaywallService.getLoggedInUser().uuid)
        }
        Measurement.trackAction(event.key, map)
    }
}
