package com.lorvalor.android.paywall.reminder.acquisition

/**
 * Reminder model
 *
 * @property newSubscriber The [SubscriberDataModel] for a new user.
 * @property terminatedSubscriber The [SubscriberDataModel] for a terminated subscription.
 * @property sku The sku.
 * @property ctaDestination The destination for cta.
 * @property enabled Whether the acquisition screen is enabled.
 * @property frequency Reminder screen frequency.
 */
data class AcquisitionReminderModel(val newSubscriber: SubscriberDataModel = SubscriberDataModel("Plus, you will be able to save stories to read later, and read offline.", "All our journalism, free for 30 days."),
                           val terminatedSubscriber: SubscriberDataModel = SubscriberDataModel("Resubscribe and get unlimited access to trusted journalism, save stories to read later, and read offline.", "Come back and get the full experience."),
                           val sku: String = "wp.classic.basic",
                           val ctaDestination: String = "paywall",
                           private val enabled: Boolean = true,
                           private val frequency: Long = 86400000L) {
}
