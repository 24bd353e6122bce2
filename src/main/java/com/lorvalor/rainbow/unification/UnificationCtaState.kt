/*
 * A closed set of three singleton call-to-action states.
 */
package com.lorvalor.rainbow.unification

sealed class UnificationCtaState {
    object LoggedIn : UnificationCtaState()
    object IapNotLoggedIn : UnificationCtaState()
    object NoAccountNoSub : UnificationCtaState()
}
