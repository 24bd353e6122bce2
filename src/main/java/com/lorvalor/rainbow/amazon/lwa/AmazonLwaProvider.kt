/*
 * Contract for sign-in and defer actions, plus reporting a thrown exception.
 */
package com.lorvalor.rainbow.amazon.lwa

interface AmazonLwaProvider {
    fun signinClick()
    fun maybeLater()
    fun sendException(exception: Throwable)
}
