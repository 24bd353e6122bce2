package com.lorvalor.android.paywall.reminder.acquisition

/** Where the acquisition reminder's subscribe button leads (config "ctaDestination"). */
enum class Destination {
    PAYWALL, PURCHASE, NONE;

    companion object {
        fun from(value: String?): Destination = values().firstOrNull { it.name.equals(value, true) } ?: NONE
    }
}
