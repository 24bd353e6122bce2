/*
 * Ties comScore to the activity lifecycle: each resume re-reads the CCPA ad-tracking opt-out,
 * updates consent only when it changed, and then enters the foreground; each pause exits the
 * foreground.
 */
package com.lorvalor.rainbow.util

import android.app.Activity
import com.comscore.analytics.comScore
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils
import com.lorvalor.rainbow.AbstractApplicationLifeCycleCallbacks

internal class ComScoreActivityLifecycleCallbacks(
    private var initialCcpaOptedOutStatus: Boolean,
    private val comScoreHelper: ComScoreHelper
) : AbstractApplicationLifeCycleCallbacks() {

    override fun onActivityResumed(activity: Activity) {
        val newCcpaOptedOutStatus = CCPAUtils.hasUserOptedOutCCPAAdsTracking(activity)
        // initialCcpaOptedOutStatus holds the last status seen. For example, false then true fires
        // one update, and a second true resume fires none.
        if (initialCcpaOptedOutStatus != newCcpaOptedOutStatus) {
            initialCcpaOptedOutStatus = newCcpaOptedOutStatus
            ComScoreHelper.updateConsent(newCcpaOptedOutStatus)
        }
        // start the comScore session
        comScore.onEnterForeground()
    }

    override fun onActivityPaused(activity: Activity) {
        // stop the comScore session
        comScore.onExitForeground()
    }
}
