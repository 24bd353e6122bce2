/*
 * Base type for flavour-specific event tracking. The static flavouredTrackEvent creates the
 * flavour helper from ExteriorTrackingLibHelperCreator on its first call, keeps it in helper, and
 * forwards every later event to that same instance.
 */
package com.lorvalor.rainbow.support

import android.content.Context

abstract class ExteriorTrackingLibHelper {

    companion object {

        private var helper: ExteriorTrackingLibHelper? = null

        @JvmStatic
        fun flavouredTrackEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
            if (helper == null) {
                helper = ExteriorTrackingLibHelperCreator.getAppFlavourHelper()
            }
            helper!!.trackEvent(context, eventName, eventValues)
        }
    }

    /**
     * Subclasses map the app's event names and values to their tracking library; eventValues may
     * be null.
     */
    abstract fun trackEvent(context: Context, eventName: String, eventValues: Map<String, Any>?)

}
