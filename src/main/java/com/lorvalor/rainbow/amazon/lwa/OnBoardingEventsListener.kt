/*
 * Listener contract with four no-argument onboarding event hooks for implementers.
 */
package com.lorvalor.rainbow.amazon.lwa

interface OnBoardingEventsListener {
    fun signUp()
    fun viewCreated()
    fun subscribeNow()
    fun subscribeClick()
}
