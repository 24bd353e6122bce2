/*
 * Stores one long value, the last time the registration-ask reminder was shown, under a single key
 * of a private SharedPreferences file. Access goes through a lazily created, synchronized
 * singleton.
 */
package com.lorvalor.android.paywall.reminder.acquisition

import android.content.Context

/** When the acquisition reminder was last shown. */
class AcquisitionReminderStorage private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pw_acquisition_reminder", Context.MODE_PRIVATE)

    /**
     * Returns 0 until a value is stored; the setter writes asynchronously with apply.
     */
    fun getIapRegistrationAskReminderShownTime(): Long = prefs.getLong(KEY_SHOWN, 0L)

    fun setIapRegistrationAskReminderShownTime(time: Long) {
        prefs.edit().putLong(KEY_SHOWN, time).apply()
    }

    companion object {
        private const val KEY_SHOWN = "iap_registration_ask_reminder_shown"
        private var instance: AcquisitionReminderStorage? = null

        /**
         * The first call creates the instance; later calls return it and ignore their context.
         */
        @Synchronized
        fun getInstance(context: Context): AcquisitionReminderStorage =
            instance ?: AcquisitionReminderStorage(context).also { instance = it }
    }
}
