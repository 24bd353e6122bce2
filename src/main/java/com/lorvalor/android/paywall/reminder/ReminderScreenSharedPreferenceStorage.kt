/*
 * Keeps one time value per ReminderType, keyed by the enum's name, in a private SharedPreferences
 * file. Access goes through a single, lazily created instance.
 */
package com.lorvalor.android.paywall.reminder

import android.content.Context
import android.content.SharedPreferences

/** When each reminder screen was last shown. */
class ReminderScreenSharedPreferenceStorage private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("pw_reminder_screen", Context.MODE_PRIVATE)

    /**
     * 0 means never shown, which ReminderScreenFragment treats as the first-show case.
     */
    fun getLastShownTime(type: ReminderScreenFragment.ReminderType): Long = prefs.getLong(type.name, 0L)

    fun setLastShownTime(type: ReminderScreenFragment.ReminderType, time: Long) {
        prefs.edit().putLong(type.name, time).apply()
    }

    fun clearStorage() {
        // Drops the times of all types; apply writes to disk asynchronously.
        prefs.edit().clear().apply()
    }

    companion object {
        private var instance: ReminderScreenSharedPreferenceStorage? = null

        /**
         * Synchronized, so concurrent first calls build one instance; later callers' contexts are
         * ignored, and only the application context is used.
         */
        @Synchronized
        fun getInstance(context: Context): ReminderScreenSharedPreferenceStorage =
            instance ?: ReminderScreenSharedPreferenceStorage(context).also { instance = it }
    }
}
