package com.lorvalor.android.paywall.reminder.acquisition

/** Texts of the acquisition reminder for one kind of user. */
data class SubscriberDataModel(val message: String, val header: String)
