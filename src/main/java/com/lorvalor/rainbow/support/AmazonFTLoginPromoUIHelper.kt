/*
 * Callbacks that let the UI react once a sign-in or sign-up succeeds.
 */
package com.lorvalor.rainbow.support

interface AmazonFTLoginPromoUIHelper {
    fun handleSignInSuccess()
    fun handleSignUpSuccess()
}
