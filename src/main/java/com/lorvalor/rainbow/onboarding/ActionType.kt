/*
 * BaseOnboardingFragment compares a view's tag string with these names to choose what a click
 * does.
 */
package com.lorvalor.rainbow.onboarding

enum class ActionType {
    NEXT,
    SKIP,
    SUBSCRIBE,
    LOGIN,
    LINK
}
