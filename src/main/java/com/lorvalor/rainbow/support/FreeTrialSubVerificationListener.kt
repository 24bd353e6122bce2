/*
 * Callback that receives the result of verifyFreeTrialSubscription.
 */
package com.lorvalor.rainbow.support

interface FreeTrialSubVerificationListener {
    fun onVerificationSuccess()
    fun onVerificationFailure()
}
