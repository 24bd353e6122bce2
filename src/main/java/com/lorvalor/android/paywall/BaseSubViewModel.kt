/*
 * Tracks a paywall screen's subscription state in LiveData, recomputed by update() from
 * PaywallService.
 */
package com.lorvalor.android.paywall

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseSubViewModel : ViewModel() {
    protected val screenTypeLiveData = MutableLiveData<SubState>()

    enum class Event {
        CLOSE, SUBSCRIBE, SIGN_IN, PRIVACY_POLICY, TERMS_OF_SERVICE
    }

    enum class SubState {
        NON_SUB, TERMINATED_SUB, ACTIVE_SUB
    }

    open fun update() {
        // Premium is checked first, so ACTIVE_SUB wins when both checks hold; setting value must
        // run on the main thread.
        screenTypeLiveData.value = when {
            PaywallService.getInstance().isPremiumUser() -> SubState.ACTIVE_SUB
            PaywallService.getInstance().isSubscriptionTerminated() -> SubState.TERMINATED_SUB
            else -> SubState.NON_SUB
        }
    }
}
