/*
 * Supplies the OnboardingService that BaseOnboardingFragment fetches when it attaches.
 */
package com.lorvalor.rainbow.onboarding

interface OnboardingInitializer {
    val onboardingService: OnboardingService
}
