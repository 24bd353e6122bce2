@file:JvmName("AmazonFTScreenConfigKt")

package com.lorvalor.rainbow.amazon.lwa.config

import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType.*

val screenConfigMap: Map<AmazonFTScreenType, AmazonFTScreenConfig> = mapOf(
    ONBOARDING_WELCOME to AmazonFTScreenConfig(
        com.lorvalor.rainbow.amazon.onboarding.R.drawable.washington_monument_tablet,
        com.lorvalor.rainbow.amazon.onboarding.R.string.amazon_ft_empty_string,
        com.lorvalor.rainbow.amazon.onboarding.R.layout.fragment_amazon_ft_onboarding
    ),
    ONBOARDING_SIGN_IN to AmazonFTScreenConfig(
        com.lorvalor.rainbow.amazon.onboarding.R.drawable.washington_capitol_tablet,
        com.lorvalor.rainbow.amazon.onboarding.R.string.amazon_ft_delete,
        com.lorvalor.rainbow.amazon.onboarding.R.layout.fragment_amazon_ft_onboarding
    ),
    ACQUISITION_DOLLAR_UPSELL to AmazonFTScreenConfig(
        com.lorvalor.rainbow.amazon.onboarding.R.drawable.onboarding_acquisition_bg,
        com.lorvalor.rainbow.amazon.onboarding.R.string.amazon_ft_cancel_anytime,
        com.lorvalor.rainbow.amazon.onboarding.R.layout.fragment_amazon_ft_acquisition
    ),
    ACQUISITION_DOLLAR_UPSELL_EXPIRED to AmazonFTScreenConfig(
        com.lorvalor.rainbow.amazon.onboarding.R.drawable.onboarding_acquisition_bg,
        com.lorvalor.rainbow.amazon.onboarding.R.string.amazon_ft_cancel_anytime,
        com.lorvalor.rainbow.amazon.onboarding.R.layout.fragment_amazon_ft_acquisition
    ),
    ACQUISITION_SUBSCRIBE to AmazonFTScreenConfig(
        com.lorvalor.rainbow.amazon.onboarding.R.drawable.onboarding_acquisition_bg,
        com.lorvalor.rainbow.amazon.onboarding.R.string.amazon_ft_cancel_anytime,
        com.lorvalor.rainbow.amazon.onboarding.R.layout.fragment_amazon_ft_acquisition
    ),
    PAYWALL_DOLLAR_UPSELL to AmazonFTScreenConfig(
        com.lorvalor.rainbow.amazon.onboarding.R.drawable.onboarding_acquisition_bg,
        com.lorvalor.rainbow.amazon.onboarding.R.string.amazon_ft_cancel_anytime,
        com.lorvalor.rainbow.amazon.onboarding.R.layout.fragment_amazon_ft_acquisition,
        true
    ),
    PAYWALL_DEFAULT to AmazonFTScreenConfig(
        com.lorvalor.rainbow.amazon.onboarding.R.drawable.onboarding_acquisition_bg,
        com.lorvalor.rainbow.amazon.onboarding.R.string.amazon_ft_cancel_anytime,
        com.lorvalor.rainbow.amazon.onboarding.R.layout.fragment_amazon_ft_acquisition,
        true
    ),
)
