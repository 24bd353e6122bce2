/*
 * Implemented by host activities so BaseOnboardingFragment can reach the onboarding initializer
 * when it attaches.
 */
package com.lorvalor.rainbow.onboarding

interface OnboardingProvider {
    val onboardingInitializer: OnboardingInitializer
}
