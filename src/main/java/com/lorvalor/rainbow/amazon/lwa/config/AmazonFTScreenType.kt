/*
 * Lists the seven pager screen types; each keys an entry in screenConfigMap and travels as a
 * fragment argument.
 */
package com.lorvalor.rainbow.amazon.lwa.config

import java.io.Serializable

enum class AmazonFTScreenType : Serializable {
    ONBOARDING_WELCOME,
    ONBOARDING_SIGN_IN,
    ACQUISITION_DOLLAR_UPSELL,
    ACQUISITION_DOLLAR_UPSELL_EXPIRED,
    ACQUISITION_SUBSCRIBE,
    PAYWALL_DOLLAR_UPSELL,
    PAYWALL_DEFAULT,
}
