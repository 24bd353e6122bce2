/*
 * Reads the list of onboarding screen types back out of the view model's saved state.
 */
package com.lorvalor.rainbow.amazon.lwa.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType

val SCREENS = AmazonOnboardingViewModel::class.java.simpleName + ".SCREENS"

class AmazonOnboardingViewModel(@JvmField val savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Null when nothing was stored under SCREENS.
     */
    val screens: List<AmazonFTScreenType>?
        get() = savedStateHandle.get(SCREENS)
}
