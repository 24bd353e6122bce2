/*
 * Creates one OnboardingService from the given context at construction and keeps that same
 * instance.
 */
package com.lorvalor.rainbow.onboarding

import android.content.Context

class OnboardingInitializerImpl(context: Context) : OnboardingInitializer {
    override val onboardingService: OnboardingService = OnboardingService(context)
}
